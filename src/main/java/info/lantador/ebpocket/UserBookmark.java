/*
 * Eager singleton subclass of Bookmark; getInstance always returns the one instance.
 */
package info.lantador.ebpocket;

public class UserBookmark extends Bookmark {
    private static final UserBookmark sInstance = new UserBookmark();
 
    public static UserBookmark getInstance() {
        return sInstance;
    }
}
