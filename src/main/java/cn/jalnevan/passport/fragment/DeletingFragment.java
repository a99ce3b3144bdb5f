/*
 * Shows a screen that plays a paper-shredder animation while entries are being deleted. It plugs
 * into the host's IBaseFragment contract with no title, no filtering and an empty refresh.
 */
package cn.jalnevan.passport.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jalnevan.passport.R;
import cn.jalnevan.passport.base.fragment.IBaseFragment;

import com.ldoublem.PaperShredderlib.PaperShredderView;

public class DeletingFragment extends Fragment implements IBaseFragment {

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // The root of dialog_deleting must be a PaperShredderView, because onViewCreated casts the
    // inflated view to that type.
    return inflater.inflate(R.layout.dialog_deleting, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((PaperShredderView) view).startAnim(1000);
  }

  @Override
  public View getSnackView() {
    return getView();
  }

  @Override
  public boolean canFilter() {
    // Returns false so the host does not route search text to this screen; onFilter is left empty.
    return false;
  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public int getTransition() {
    return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
  }

  @Override
  public void onFilter(String target) {

  }

  @Override
  public void onRefresh() {

  }

}
