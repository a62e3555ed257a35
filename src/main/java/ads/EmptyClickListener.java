/*
 * Click listener that ignores its owner and does nothing on click.
 */
package ads;

import android.view.View;

public final class EmptyClickListener
  implements View.OnClickListener
{
  public EmptyClickListener(AdContainer owner) {}
  
  @Override
  public final void onClick(View view) {}
}
