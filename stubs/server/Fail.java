// Backend stand-in (stubs/server): refuses a call with an error state and message, which the
// stand-in sends as {"state": state, "msg": url-encoded message} (HttpDefaultRequest decodes msg).
package server;

final class Fail extends RuntimeException {
    final int state;

    Fail(int state, String msg) {
        super(msg);
        this.state = state;
    }
}
