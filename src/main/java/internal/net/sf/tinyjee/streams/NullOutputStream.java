package internal.net.sf.tinyjee.streams;

import java.io.OutputStream;

/**
 * OutputStream that discards every byte written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
        // discarded
    }
}
