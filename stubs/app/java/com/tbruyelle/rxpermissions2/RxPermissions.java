/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves. requestEach asks the system through a headless fragment of the activity and emits one
 * Permission for each permission once the system has answered; one that is already granted is
 * emitted at once. It grants nothing by itself.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(String... permissions) {
        ReplaySubject<Permission> answers = ReplaySubject.create();
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                answers.onNext(new Permission(permission, true, false));
            } else {
                asked.add(permission);
            }
        }
        if (asked.isEmpty()) {
            answers.onComplete();
        } else {
            RequestFragment fragment = new RequestFragment();
            fragment.answers = answers;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, RequestFragment.class.getName()).commitNow();
            fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
        }
        return answers;
    }

    public static class RequestFragment extends Fragment {
        ReplaySubject<Permission> answers;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                answers.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED,
                        shouldShowRequestPermissionRationale(permissions[i])));
            }
            answers.onComplete();
        }
    }
}
