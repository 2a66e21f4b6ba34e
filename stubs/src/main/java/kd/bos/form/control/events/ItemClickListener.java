// Stand-in for the form platform's ItemClickListener (the sources call none of its members).
package kd.bos.form.control.events;

public interface ItemClickListener {
}
