/*
 * Part of the backend stand-in: the content endpoints (diff update, look & feel, events).
 */
package backend;

final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static void register(BackendServer server) {
    }
}
