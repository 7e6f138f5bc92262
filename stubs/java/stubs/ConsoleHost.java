// Stand-in for the file manager that loads this plug-in (the host program, which can't be had
// here): a console that does the host's part and no more.
package stubs;

import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.EntrySink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the panel plug-in, opens the project named on the command line and prints each panel;
 * each line of standard input names a row to open. An empty line or the end of input quits.
 */
public final class ConsoleHost {

    public static void main(String[] args) throws IOException {
        FilePanelBrivezoPlugin plugin = ServiceLoader.load(FilePanelBrivezoPlugin.class).findFirst().orElseThrow();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<BrivezoResource> rows = show(plugin, plugin.root(args[0]));
        for (String line = in.readLine(); line != null && !line.isBlank(); line = in.readLine()) {
            String name = line.strip();
            BrivezoResource row = rows.stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
            System.out.println("> " + name);
            if (row == null) {
                System.out.println("   no row named " + name);
                continue;
            }
            List<BrivezoResource> panel = show(plugin, row);
            rows = panel == null ? rows : panel;
        }
        // The event thread of an error dialog would keep the JVM alive.
        System.exit(0);
    }

    /** Prints the panel that {@code node} opens and returns its rows; a leaf prints its content, giving null. */
    private static List<BrivezoResource> show(FilePanelBrivezoPlugin plugin, BrivezoResource node) {
        List<String> columns = new ArrayList<>();
        BrivezoResourceData data = plugin.open(node, new AtomicBoolean(), new EntrySink() {
            @Override
            public void columns(List<String> names) {
                columns.addAll(names);
                System.out.println("== " + plugin.location(node) + "   [" + plugin.locationText(node) + "]");
                System.out.println("   " + String.join(" | ", names));
            }

            @Override
            public void add(BrivezoResource row) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    Object value = column.equals("Name") ? row.getName() : row.getMetadata().get(column);
                    values.add(value == null ? "" : value.toString());
                }
                System.out.println("   " + String.join(" | ", values));
            }
        });
        if (data == null) {
            System.out.println(node.getContent());
            System.out.println("console: " + plugin.consoleUrl(node));
            return null;
        }
        return data.getEntries();
    }
}
