/*
 * Abstract detail-page fragment that must be able to collapse itself.
 */
package app.page.detail;

import androidx.fragment.app.Fragment;

public abstract class DetailPageBase
        extends Fragment
{
    public abstract void collapse();
}
