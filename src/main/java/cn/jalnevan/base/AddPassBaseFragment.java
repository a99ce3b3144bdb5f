/*
 * Base fragment whose subclasses must handle a submit action in onSubmit.
 */
package cn.jalnevan.base;

import android.support.v4.app.Fragment;

/**
 * @Description 添加页面Fragment基类
 */
public abstract class AddPassBaseFragment extends Fragment {
    public abstract void onSubmit();
}
