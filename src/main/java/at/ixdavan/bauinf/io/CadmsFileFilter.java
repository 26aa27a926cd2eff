/*
 * Accepts a file when the inherited XML filter accepts it, or otherwise when its name ends in
 * ".txt" and its first line starts with MULTI_PLAN_HEADER, the same check the floorplan loader
 * applies before reading the listed plan files.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Accepts files accepted by the XML filter or files ending with ".txt" having
 * content matching a multi plan description.
 */
public class CadmsFileFilter extends XmlRootFilter {

    /** Header of multi plan description */
    public static final String MULTI_PLAN_HEADER = "multiple floorplan description file";

    /** log4j logger */
    private static final Logger LOG2 = Logger
            .getLogger(CadmsFileFilter.class);

    public CadmsFileFilter() {
        super("fmxml", "CADMS Files (*.xml, *.txt)");
    }

    @Override
    public boolean accept(File file) {
        // The parent check runs first, so the text file is opened only for names the parent
        // rejects.
        boolean result = super.accept(file);
        if (!result) {
            if (file.getName().endsWith(".txt")) {
                try {
                    FileReader fileReader = new FileReader(file);
                    BufferedReader br = new BufferedReader(fileReader);
                    // Only the first line is read; an empty file yields null and is rejected.
                    String line = br.readLine();

                    if (line != null
                            && line.startsWith(MULTI_PLAN_HEADER)) {
                        result = true;
                    }
                    else {
                        result = false;
                    }
                    br.close();
                }
                catch (IOException e) {
                    // A failed read is only logged, so result stays false and the file is
                    // rejected.
                    LOG2.error("could not read file", e);
                }
            }
        }
        return result;
    }
}
