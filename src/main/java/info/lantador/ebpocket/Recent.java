/*
 * Eager singleton subclass of Bookmark; getInstance always returns the one instance.
 */
package info.lantador.ebpocket;

public class Recent extends Bookmark {

    private static final Recent sInstance = new Recent();
 
    public static Recent getInstance() {
        return sInstance;
    }

}
