package android.databinding;

/**
 * The component a data-binding build generates; empty, since every adapter the bindings call is
 * static.
 */
public interface DataBindingComponent {
}
