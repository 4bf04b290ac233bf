/*
 * Marks a model as a request that is sent to the server.
 */
package it.pellelor.models;

public class AbstractModelRequest extends AbstractModel
{
}
