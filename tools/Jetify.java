import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Build tool: rewrites the pre-AndroidX libraries (AARs and jars) in the folder given (android.support.* to
 * androidx.*), in place, so that they link with the AndroidX libraries of the app.
 */
public class Jetify {

    public static void main(String[] args) throws Exception {
        File[] files = new File(args[0]).listFiles();
        for (File in : files == null ? new File[0] : files) {
            String name = in.getName();
            if (!(name.endsWith(".aar") || name.endsWith(".jar")) || name.startsWith("androidx.")
                    || name.startsWith("com.google.")) {
                continue;
            }
            File out = new File(in.getParentFile(), name + ".jetified");
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, true, null)
                    .transform(Collections.singleton(new FileMapping(in, out)), true);
            if (!in.delete() || !out.renameTo(in)) {
                throw new IllegalStateException("cannot replace " + in);
            }
        }
    }
}
