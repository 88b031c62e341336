/*
 * Screen that shows license text under a custom toolbar. initContent builds the views, then starts
 * a presenter wired to a license-fetch use case. The presenter delivers the loaded text through
 * showLicenseText. The toolbar's up arrow closes the screen.
 */
package jp.co.weltalin.android.ybackup.license;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.BaseActivity;
import app.core.ComponentFactory;

import license.LicensePresenter;
import license.LicensePresenterImpl;
import license.LicenseView;

import jp.co.weltalin.android.ybackup.R;

public class LicenseActivity extends BaseActivity
implements LicenseView
{
    private TextView contentView;

    private LicensePresenter presenter;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLicenseText(String text)
    {
        contentView.setText(text);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title goes in a custom view inside the toolbar. The action bar's own title is
        // cleared on the next lines so the title does not appear twice.
        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.screen_label_license));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.selector_ybkup_btn_arrow);

        // contentView is assigned before the presenter starts, so any text the presenter delivers
        // during start finds the view.
        contentView = (TextView)findViewById(R.id.TextContent);

        presenter = new LicensePresenterImpl(this, ComponentFactory.createLicenseFetchUseCase(getApplicationContext()));
        presenter.start();
    }
}
