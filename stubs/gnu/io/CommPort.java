/*
 * Stand-in for RXTX's gnu.io.CommPort: the type that CommPortIdentifier.open returns.
 */
package gnu.io;

public abstract class CommPort {
}
