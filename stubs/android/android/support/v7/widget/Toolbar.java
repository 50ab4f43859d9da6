// Stand-in for the support library's Toolbar: the app only declares a field of this type.
package android.support.v7.widget;

/**
 * Not a View, unlike the support library's Toolbar, which is a ViewGroup, so it cannot be inflated
 * from a layout.
 */
public class Toolbar {
}
