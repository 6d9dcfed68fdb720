/*
 * Stand-in for the device's print service: a Robolectric shadow of PrintManager (registered in
 * robolectric.properties) that takes the job the app hands to PrintManager.
 */
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintServiceStub {
  public static volatile PrintDocumentAdapter adapter;
  public static volatile PrintAttributes attributes;

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    PrintServiceStub.adapter = adapter;
    PrintServiceStub.attributes = attributes;
    return null;
  }
}
