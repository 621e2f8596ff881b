// Stand-in for the Task that Firebase Instance ID returns: f() adds a success listener, which
// gets the token on the main thread.
package i1;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;

public final class b0_task {

    private final String token;

    public b0_task(String token) {
        this.token = token;
    }

    public b0_task f(final OnSuccessListener<? super b_2> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new c0_2(token));
            }
        });
        return this;
    }
}
