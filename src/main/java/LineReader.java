/*
 * Runs as a background thread that reads a byte stream, splits it into lines on '\n' and hands
 * each non-empty line to a ChatConnection. Lines starting with '#' are parsed into a key/value
 * Hashtable and passed to handleResponse; all other lines are queued on pendingEvents. The thread
 * starts in the constructor. When the stream ends or any exception occurs, it logs through the
 * listener's callback and closes the stream, then sets finished.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class LineReader extends Thread {
    private InputStream stream;
    private ChatConnection listener;
    /**
     * Volatile so that other threads see the value written at the end of run.
     */
    public volatile boolean finished;

    //--------------------------------------------------------------------------------------------
    public LineReader( InputStream stream, ChatConnection listener ) {
        this.stream = stream;
        this.listener = listener;
        this.finished = false;
        // The fields are assigned before start(), so run sees both the stream and the listener.
        this.start();
    }

    //--------------------------------------------------------------------------------------------
    public final void close() {
        try {
            notify();
        } catch ( Exception e ) {
        }
        if ( stream != null ) {
            try {
                stream.close();
            } catch ( Exception e ) {
            }
        }
        // Once stream is null, the run loop's next read throws. That exception is caught, which
        // ends the loop.
        stream = null;
    }

    //--------------------------------------------------------------------------------------------
    public final void run() {
        // Bytes are read in chunks of up to 2048. bufPos and bytesRead track how much of the
        // current chunk has been consumed.
        byte buf[] = new byte[2048];
        int bufPos = 0;
        int bytesRead = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte current;

        try {
            while ( true ) {
                if ( bufPos >= bytesRead ) {
                    bytesRead = stream.read( buf, 0, buf.length );
                    bufPos = 0;
                    // End of stream stops the loop. Bytes of a last line that has no trailing '\n'
                    // are discarded.
                    if ( bytesRead == -1 ) {
                        break;
                    }
                }
                current = buf[bufPos++];
                // Only '\n' ends a line, so a '\r' stays in the text. Empty lines are skipped.
                if ( current == '\n' ) {
                    if ( buffer.size() > 0 ) {
                        // lines are UTF-8; those starting with '#' carry "key=value;" pairs
                        String line = new String( buffer.toByteArray(), "UTF-8" );
                        // Each pair starts one character after the previous delimiter, the '#' or
                        // a ';'. For example, "#a=1;b=2;" yields a to 1 and b to 2. In "#a=1;b=2"
                        // the last pair has no ';', so its end reaches the line length and it is
                        // dropped.
                        if ( line.charAt( 0 ) == '#' ) {
                            Hashtable parameters = new Hashtable();
                            int i = 0;
                            int n = line.length();
                            while ( i < n ) {
                                i++;
                                int s1 = i;
                                while ( i < n && line.charAt( i ) != '=' ) {
                                    i++;
                                }
                                int e1 = i;
                                i++;
                                int s2 = i;
                                while ( i < n && line.charAt( i ) != ';' ) {
                                    i++;
                                }
                                int e2 = i;
                                if ( s1 >= n || e1 >= n || s2 >= n || e2 >= n ) {
                                    break;
                                }
                                parameters.put( line.substring( s1, e1 ), line.substring( s2, e2 ) );
                            }
                            listener.handleResponse( parameters );
                        }
                        else {
                            // The raw line is queued for the connection to process later; this
                            // thread does not wait for it.
                            listener.pendingEvents.addElement( line );
                        }
                        buffer.reset();
                    }
                }
                else {
                    // Bytes are collected before decoding so that multibyte UTF-8 characters
                    // decode whole.
                    buffer.write( current );
                }
            }
        } catch ( Exception e ) {
        } finally {
            // Runs both on normal end of stream and after a swallowed exception.
            listener.callback.onLog( "Line reader stopped." );
            close();
        }

        this.finished = true;
    }
}
