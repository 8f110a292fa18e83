/* Endpoints of the backend stand-in for one area of the app (see Backend). */
package stub;

class ValueCardApi {
    static void register(Backend b) {
    }
}
