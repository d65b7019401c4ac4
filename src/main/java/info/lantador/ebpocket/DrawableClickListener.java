/*
 * Callback reporting which side's compound drawable a user clicked.
 */
package info.lantador.ebpocket;

public interface DrawableClickListener {

    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
