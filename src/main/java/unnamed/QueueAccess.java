/*
 * Empty type serving as the parameter type of the public QueueEntry constructor.
 */
package unnamed;

public class QueueAccess {
}
