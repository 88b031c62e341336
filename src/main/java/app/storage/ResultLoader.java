package app.storage;

import android.content.Context;

public abstract class ResultLoader<D> extends j0.a_2<D> {

    private D latestData;
    private volatile boolean contentChanged;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override
    public boolean b() {
        contentChanged = super.b();
        return contentChanged;
    }

    @Override
    public void f(D data) {
        // Results that arrive after k() returns true are dropped and not cached.
        if (k()) {
            return;
        }
        this.latestData = data;
        // The result is cached even when l() is false, so r() can deliver it later.
        if (l()) {
            super.f(data);
        }
    }

    @Override
    protected void q() {
        this.latestData = null;
    }

    @Override
    protected void r() {
        // publish latest data
        if (latestData != null) {
            f(latestData);
        }

        // 再読み込みが必要な場合とまだnullの場合はloadする
        final boolean flag = y() || latestData == null;
        // Loads again when y() asks for it or when nothing has been cached yet.
        if (flag) {
            h();
        }
    }

    @Override
    protected void s() {
        b();
    }
}
