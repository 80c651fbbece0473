// ATG platform stand-in: resolves a component name to its object.
package atg.naming;

public interface NameResolver {
  Object resolveName(String pName);
}
