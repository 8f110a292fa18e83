/* Endpoints of the backend stand-in for one area of the app (see Backend). */
package stub;

class MposApi {
    static void register(Backend b) {
    }
}
