package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Base of the launcher screen.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
