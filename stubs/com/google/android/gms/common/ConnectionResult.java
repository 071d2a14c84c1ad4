// Stand-in for Google Play services' ConnectionResult (no Play services app here): only the type
// that GoogleApiClient.OnConnectionFailedListener takes.
package com.google.android.gms.common;

public class ConnectionResult {
}
