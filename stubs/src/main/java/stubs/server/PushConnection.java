// Stand-in for the CrashTool server, used for tests and runs here; not product code.
package stubs.server;

import com.intel.crashtoolserver.bean.Event;
import com.intel.crashtoolserver.bean.FileInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

/**
 * One socket push connection (shared/SERVER.md §1): serialized Event and FileInfo objects read with
 * one ObjectInputStream, each FileInfo followed by its raw bytes (Generic, CLOTA: exactly size bytes,
 * then the answer; MPTA: bytes until EOF, the answer going first on the client's next connection),
 * until END or the end of the connection.
 */
final class PushConnection implements Runnable {

    private static final int TC_OBJECT = 0x73;
    private static final int FILE_TIMEOUT_MS = 5000;

    private final CrashToolServerStandIn server;
    private final CrashToolServerStandIn.Kind kind;
    private final Socket socket;
    private BufferedInputStream in;
    private OutputStream out;

    PushConnection(CrashToolServerStandIn server, CrashToolServerStandIn.Kind kind, Socket socket) {
        this.server = server;
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            if (kind != CrashToolServerStandIn.Kind.MPTA) {
                answer(CrashToolServerStandIn.ACK);
            }
            ObjectInputStream objects = new ObjectInputStream(in);
            if (kind == CrashToolServerStandIn.Kind.MPTA) {
                answerPendingFile();
            }
            while (peek() == TC_OBJECT) {
                Object received;
                try {
                    received = objects.readObject();
                } catch (ClassNotFoundException e) {
                    answer(CrashToolServerStandIn.INVALID);
                    continue;
                }
                if (received instanceof Event) {
                    answer(server.storeEvent((Event) received));
                } else if (received instanceof FileInfo) {
                    if (!receiveFile((FileInfo) received)) {
                        return;
                    }
                } else {
                    answer(CrashToolServerStandIn.INVALID);
                }
            }
            int next = peek();
            if (next != 'E' && next != -1) {
                System.err.println("CrashToolServerStandIn: " + kind + " connection closed on a byte that starts no object nor END: " + next);
            }
        } catch (IOException e) {
            System.err.println("CrashToolServerStandIn: " + kind + " connection ended: " + e);
        }
    }

    /**
     * Takes the file bytes (kept only when the file can be taken) and answers. Bytes that stop
     * coming for FILE_TIMEOUT_MS (a client that could not open its file sends none and waits for the
     * answer) end the file with FAILURE, answered on this connection.
     *
     * @return false when the connection is over (MPTA file, or the bytes ended early)
     */
    private boolean receiveFile(FileInfo fileInfo) throws IOException {
        Path target = server.fileTarget(fileInfo.getEventId(), fileInfo.getName());
        boolean mpta = kind == CrashToolServerStandIn.Kind.MPTA;
        Queue<CompletableFuture<String>> mptaAnswers = server.mptaFileAnswers(socket.getInetAddress());
        CompletableFuture<String> mptaAnswer = new CompletableFuture<>();
        if (mpta) {
            mptaAnswers.add(mptaAnswer);
        }
        Path part = target == null ? null : Files.createTempFile(target.getParent(), "receiving", ".part");
        String word = CrashToolServerStandIn.FAILURE;
        long received = -1;
        socket.setSoTimeout(FILE_TIMEOUT_MS);
        try {
            received = copy(part, mpta ? Long.MAX_VALUE : fileInfo.getSize());
            word = target == null ? CrashToolServerStandIn.INVALID
                    : received == fileInfo.getSize() ? CrashToolServerStandIn.ACK : CrashToolServerStandIn.FAILURE;
            if (word.equals(CrashToolServerStandIn.ACK)) {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (SocketTimeoutException e) {
            mptaAnswers.remove(mptaAnswer);
        } finally {
            socket.setSoTimeout(0);
            if (part != null) {
                Files.deleteIfExists(part);
            }
            mptaAnswer.complete(word);
        }
        if (received >= 0 && (mpta || received < fileInfo.getSize())) {
            return false;
        }
        answer(word);
        return true;
    }

    /** Copies up to max bytes (to nothing when target is null); returns the count read. */
    private long copy(Path target, long max) throws IOException {
        try (OutputStream file = target == null ? OutputStream.nullOutputStream() : Files.newOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int n;
            while (total < max && (n = in.read(buffer, 0, (int) Math.min(buffer.length, max - total))) != -1) {
                file.write(buffer, 0, n);
                total += n;
            }
            return total;
        }
    }

    /**
     * A new MPTA connection that sends nothing is a client waiting for the answer to the file it
     * sent on its previous connection: that answer goes first.
     */
    private void answerPendingFile() throws IOException {
        Queue<CompletableFuture<String>> answers = server.mptaFileAnswers(socket.getInetAddress());
        socket.setSoTimeout(50);
        try {
            while (true) {
                try {
                    peek();
                    return;
                } catch (SocketTimeoutException e) {
                    CompletableFuture<String> answer = answers.poll();
                    if (answer != null) {
                        answer(answer.join());
                        return;
                    }
                }
            }
        } finally {
            socket.setSoTimeout(0);
        }
    }

    private int peek() throws IOException {
        in.mark(1);
        int b = in.read();
        in.reset();
        return b;
    }

    private void answer(String word) throws IOException {
        out.write((word + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
