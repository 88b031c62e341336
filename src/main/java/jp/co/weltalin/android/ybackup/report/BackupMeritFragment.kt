/*
 * Fragment that only inflates the fragment_backup_merit layout, without attaching it to the
 * container, and adds no behaviour of its own.
 */
package jp.co.weltalin.android.ybackup.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.co.weltalin.android.ybackup.R

class BackupMeritFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_backup_merit, container, false)
    }
}
