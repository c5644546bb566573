package ch.lorenzo.flatportallink;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlatPortalLinkTest {

    @TempDir
    Path dir;

    @Test
    void enableWritesTheDefaultConfigAndStatsReportsEveryWorld() throws Exception {
        Server server = new Server(dir.toFile());
        server.loadPlugins();
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            assertEquals(new String(bundled.readAllBytes()),
                    Files.readString(dir.resolve("FlatPortalLink/config.yml")));
        }
        List<String> lines = new ArrayList<>();
        server.dispatch(lines::add, "flatportal stats", false);
        assertEquals(List.of("<gray>world: <white>0</white> portal blocks in <white>0</white>"
                + " chunks (0 chunks indexed)", "<gray>world_nether: <white>0</white> portal"
                + " blocks in <white>0</white> chunks (0 chunks indexed)", "<gray>world_the_end:"
                + " <white>0</white> portal blocks in <white>0</white> chunks (0 chunks indexed)"),
                lines);
    }
}
