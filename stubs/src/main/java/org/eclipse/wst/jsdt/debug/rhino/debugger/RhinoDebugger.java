/*
 * Stand-in for the Eclipse JSDT Rhino debugger (not served by Maven Central): a debugger host, not
 * rebuilt. The project only declares a field of this type and never starts a debugger.
 */
package org.eclipse.wst.jsdt.debug.rhino.debugger;

public class RhinoDebugger {
}
