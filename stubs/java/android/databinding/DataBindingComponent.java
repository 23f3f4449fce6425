/*
 * Stand-in for the Android data-binding runtime at the API that the generated binding classes
 * use (its 3.2+ runtime is not served by any registry this build can reach).
 */
package android.databinding;

public interface DataBindingComponent {
}
