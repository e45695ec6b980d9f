package dorlaren.android.ontime.trinityshuttleontime.osmdroid.constants;

/**
 * Constants shared by the map screens.
 */
public interface OpenStreetMapConstants {
}
