// ATG platform stand-in: a receiver of log events; only the type is used.
package atg.nucleus.logging;

public interface LogListener {
}
