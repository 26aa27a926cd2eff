package at.ixdavan.bauinf.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects sent by a peer, refusing every class that {@link ConnectionController} does not
 * accept before it is loaded.
 */
public class AcceptedClassInputStream extends ObjectInputStream {

    public AcceptedClassInputStream(InputStream input) throws IOException {
        super(input);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ConnectionController.isAcceptedClass(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not accepted");
        }
        return super.resolveClass(desc);
    }
}
