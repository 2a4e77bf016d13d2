/*
 * Drives the first launch end to end under Robolectric. The package's launch intent starts Splash,
 * and the main looper clock is then advanced so Splash's hand-off runs. The started intent it
 * captures is used to build MainActivity, whose book grid is read once its background load has
 * filled the adapter.
 */
package ukrainian.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start job: the launcher opens Splash, which copies the database and hands over to the home grid. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashThenHomeGridListsTheBooks() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ukrainian.bible");
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // Moves the main looper clock on by 700 ms so that anything Splash posted within that time
        // runs; the assertions below expect MainActivity to have been started by then.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final GridView grid = home.findViewById(R.id.librosList);
        // The adapter fills from background work, so the count is polled rather than read right
        // after setup.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built directly with a null convertView, so the names can be read without
            // laying out the grid.
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.libro_name);
            names.add(name.getText().toString());
        }
        System.out.println("Books on the home grid: " + String.join(", ", names));
        // The expected list fixes both which books the sample database holds and their order on
        // the grid.
        assertEquals(Arrays.asList("Буття", "Вихід", "Від Матвія", "Від Івана"), names);
    }
}
