/*
 * A transport calls onConnected from the SEService connect callback it registers.
 */
package app.jalderex;

/**
 * Told when the secure element service has connected.
 */
public interface ConnectListener {
    void onConnected();
}
