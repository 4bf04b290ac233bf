/*
 * Marks a model as the server's answer to a request.
 */
package it.pellelor.models;

public class AbstractModelResponse extends AbstractModel
{
}
