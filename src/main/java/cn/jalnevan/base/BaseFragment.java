package cn.jalnevan.base;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * @Description Fragment基类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * @Description 取得Fragment标题
     */
    public abstract String getTitle();

    /**
     * @Description 执行刷新操作
     */
    public abstract void onRefresh();

    /**
     * @Description 是否可以执行搜索操作
     */
    public abstract boolean canFilter();

    /**
     * @Description 执行搜索操作
     * @param key 过滤的查询关键字
     */
    public abstract void onFilter(String key);

    /**
     * @Description 返回一个View用于显示Snack
     */
    public abstract View getSnackView();
}
