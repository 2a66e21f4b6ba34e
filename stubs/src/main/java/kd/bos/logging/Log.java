// Stand-in for the form platform's Log (the sources call none of its members).
package kd.bos.logging;

public interface Log {
}
