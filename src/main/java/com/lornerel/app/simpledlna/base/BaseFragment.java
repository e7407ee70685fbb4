/*
 * Base panel whose view is inflated from getLayoutId() without attaching it to the container,
 * after which initView() and then initData() run for each created view. The host activity and the
 * application context are cached at attach time for subclasses.
 */
package com.lornerel.app.simpledlna.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Inflates getLayoutId(); initView then initData run once the view exists. */
public abstract class BaseFragment extends Fragment {
    protected FragmentActivity hostActivity;
    protected Context appContext;

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected void initData() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After super.onAttach() the fragment is attached, so requireActivity() returns the host
        // here; subclasses such as LoginMineFragment use this field.
        hostActivity = requireActivity();
        appContext = context.getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for each new view, so a recreated view gets its listeners and adapters set again.
        initView();
        initData();
    }

    /** A short tip about the given view. */
    protected void showTip(View view, String text) {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
