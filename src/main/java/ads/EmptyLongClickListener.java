package ads;

import android.view.View;

public final class EmptyLongClickListener
  implements View.OnLongClickListener
{
  /**
   * The owner is accepted but not stored.
   */
  public EmptyLongClickListener(AdContainer owner) {}
  
  // Consumes the long click without doing anything
  @Override
  public final boolean onLongClick(View view)
  {
    // Returning true marks the event handled, so no further long-click handling runs.
    return true;
  }
}
