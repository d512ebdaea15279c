/*
 * Single-method contract for components that read and process data.
 */
package net.taltevan.isone.modules.interaction.reader;

public interface IReader {
  public void readData() throws Exception;
}
