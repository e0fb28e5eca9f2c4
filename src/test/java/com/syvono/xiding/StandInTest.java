package com.syvono.xiding;

import com.syvono.xiding.repository.dao.XdDdApproveRecordDao;
import com.syvono.xiding.repository.dao.XdDdFxkRelationDao;
import com.syvono.xiding.repository.dao.XdFxkDdAttendanceDao;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the whole service against the stand-in of stubs/, which each test restarts with its own
 * data, and against the database xiding_test, emptied before each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/xiding_test?createDatabaseIfNotExist=true")
public abstract class StandInTest {

    private static final int PORT = freePort();

    /**
     * Static, so it is shared by all tests in the JVM; it is null until the first start and
     * afterwards holds the running process.
     */
    private static Process standIn;

    /**
     * The schedules don't fire by themselves during the tests; the tests call them.
     */
    @MockBean
    private TaskScheduler taskScheduler;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected XdDdApproveRecordDao approveRecordDao;

    @Autowired
    protected XdDdFxkRelationDao relationDao;

    @Autowired
    protected XdFxkDdAttendanceDao attendanceDao;

    @DynamicPropertySource
    static void standInUrl(DynamicPropertyRegistry registry) {
        registry.add("stubs.url", () -> "http://localhost:" + PORT);
    }

    @BeforeEach
    void emptyTables() {
        approveRecordDao.deleteAll();
        relationDao.deleteAll();
        attendanceDao.deleteAll();
    }

    /**
     * Restarts the stand-in with the given data file.
     */
    protected static void standIn(Path data) throws Exception {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        } else {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> standIn.destroy()));
        }
        // The arguments are the data path and the port; output and errors are appended to one log,
        // so it grows across runs.
        standIn = new ProcessBuilder("python3", "stubs/server.py", data.toString(), String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-in.log"))).start();
        // Polls up to 100 times with 100 ms pauses, about ten seconds; the first connection that
        // succeeds means the server is listening, and try-with-resources closes that probe at
        // once.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start");
    }

    /**
     * Restarts the stand-in with the given JSON text.
     */
    protected static void standIn(String json) throws Exception {
        // The JSON goes to a new temporary file, which the Path overload then loads.
        Path file = Files.createTempFile("stand-in", ".json");
        Files.writeString(file, json);
        standIn(file);
    }

    /**
     * Epoch milliseconds of a day relative to today, at the given local time.
     */
    protected static long ms(int days, int hour, int minute) {
        // For example, ms(-1, 9, 30) is yesterday at 09:30 local time in milliseconds.
        return day(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    protected static LocalDate day(int days) {
        return LocalDate.now().plusDays(days);
    }

    /**
     * Interprets the time in the JVM's default zone, the same zone the other ms overload uses.
     */
    protected static long ms(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
