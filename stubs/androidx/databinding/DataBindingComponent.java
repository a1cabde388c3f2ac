/*
 * Stand-in for the Android data binding runtime (androidx.databinding, which no registry serves): the component handed to bindings.
 * Only the members that the Solralio SDK's DataBinderMapperImpl calls.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
