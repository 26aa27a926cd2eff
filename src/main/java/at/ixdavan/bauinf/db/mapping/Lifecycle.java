/*
 * Lets a component be started and stopped through two parameterless calls.
 */
package at.ixdavan.bauinf.db.mapping;

public interface Lifecycle {

    public void start();

    public void stop();
}
