/*
 * Marks a model delivered to subscribers of a channel, not asked for.
 */
package it.pellelor.models;

public class AbstractModelUnsolicited extends AbstractModel
{
}
