/*
 * Abstract dashboard activity base that leaves handling adapter-view item clicks to each concrete
 * subclass.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
