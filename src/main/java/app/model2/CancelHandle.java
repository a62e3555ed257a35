/*
 * Lets a caller cancel work through a single listener that runs at most once, because cancel
 * clears it after calling it.
 */
package app.model2;

public class CancelHandle {

	public interface CancelListener {
		public void onCancel();
	}


   public void cancel() {
      if (listener != null) {
         listener.onCancel();
         listener = null;
      }
   }


   public void setListener( CancelListener l ) {
      listener = l;
   }


	public CancelListener listener;

}
