/*
 * Links a PNG image with its world file: the constructor reads the image bytes, decodes them only
 * to learn width and height, and turns the six world-file values into four corner GeoInformations
 * that go into a Picture with the bytes and the file name. writeRaster goes the other way, writing
 * a GeoPicture's image bytes and a world-file text derived from its upper-left and lower-right
 * corners and size. worldFileFor derives the world file's path from the image path by swapping the
 * extension. Rotated world files are rejected on read, and rotation is always written as zero.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.i14y.ImageReader;
import at.ixdavan.bauinf.i14y.PictureImage;
import at.ixdavan.bauinf.model.georef.GeoPicture;
import at.ixdavan.bauinf.utils.UtmCoordinate;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Represents a world file and the corresponding picture in the project.
 */
public class WorldFile {
    /**
     * Extensions are stored without the dot; worldFileFor swaps one for the other.
     */
    public static final String WORLD_FILE_EXTENSION = "pgw";
    public static final String IMAGE_FILE_EXTENSION = "png";

    private final File imageFile;
    private final File worldFile;
    /**
     * Built once by the constructor from both files; nothing else in this class assigns it.
     */
    private Picture picture;

    /**
     * Initialize the world file object by loading the file at <code>worldFile</code>
     * and the image file at <code>imageFile</code>.
     *
     * @param imageFile the png picture
     * @param worldFile the corresponding world file
     */
    public WorldFile(File imageFile, File worldFile) throws IOException {
        this.imageFile = imageFile;
        this.worldFile = worldFile;

        PictureFile pictureFile = readPictureFile(imageFile);
        // The image is decoded before the world file is parsed because the corner positions depend
        // on its pixel width and height.
        PictureImage image = ImageReader.read(pictureFile.getImage());

        ArrayList<GeoInformation> geoInformations = parseWorldFile(worldFile, image.getWidth(), image.getHeight());

        picture = new Picture(pictureFile, imageFile.getName(), "", geoInformations);
    }

    /**
     * Write the <code>picture</code> to the files.
     */
    public static void writeRaster(GeoPicture picture, File imageFile, File worldFile) throws IOException {
        FileOutputStream imageStream = new FileOutputStream(imageFile);
        // The world text is computed from the picture's corners and size before anything is
        // written to the world file.
        String worldText = worldFileText(picture);
        FileWriter worldStream = new FileWriter(worldFile);

        // The finally block closes the image stream and then the world stream, whether the writes
        // succeed or fail.
        try {
            imageStream.write(picture.getImageBytes());
            worldStream.write(worldText);
        } finally {
            imageStream.close();
            worldStream.close();
        }
    }

    /**
     * Return the world file.
     */
    public File getWorldFile() {
        return worldFile;
    }

    /**
     * Return the image file.
     */
    public File getImageFile() {
        return imageFile;
    }

    /**
     * Return the {@code Picture} which represents this file.
     */
    public Picture getPicture() {
        return picture;
    }

    /**
     * Return the {@code worldFile} for an {@code imageFile}.
     */
    public static File worldFileFor(File imageFile) {
        // Made absolute so the returned world file carries the image's full directory even for a
        // bare relative name.
        if (!imageFile.isAbsolute()) imageFile = imageFile.getAbsoluteFile();
        String name = imageFile.getName();
        // Drops as many characters as the image extension has, without checking them, so the dot
        // stays: map.png becomes map. and then map.pgw; a name shorter than three characters makes
        // substring throw.
        String baseName = name.substring(0, name.length() - IMAGE_FILE_EXTENSION.length());
        File parent = imageFile.getParentFile();
        return new File(parent, baseName + WORLD_FILE_EXTENSION);
    }

    /**
     * Read the image file into a new {@link PictureFile} object.
     */
    private static PictureFile readPictureFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // The buffer is sized from file.length(), cast to int, so the whole file is read into one
        // array.
        byte[] content = new byte[(int) file.length()];

        try {
            int bytesRead = 0;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream reports its end with a negative count.
            while (bytesRead < content.length) {
                int num = in.read(content, bytesRead, content.length - bytesRead);
                if (num < 0) break;
                bytesRead += num;
            }

            // A stream that ends early, such as a file that shrank after its length was taken,
            // becomes an IOException rather than a partly zero buffer.
            if (bytesRead < content.length)
                throw new IOException("Could not completely read file " + file.getName());
        } finally {
            in.close();
        }

        return new PictureFile(content);
    }

    /**
     * Read the raster into a collection of GeoInformations.
     *
     * @param worldFile the path to the world file
     * @param imageWidth the width of the corresponding image file
     * @param imageHeight the height of the corresponding image file
     * @return a collection of <em>four</em> GeoInformations: left upper corner,
     * right upper corner, left lower corner and right lower corner
     */
    private static ArrayList<GeoInformation> parseWorldFile(File worldFile, int imageWidth, int imageHeight) throws IOException {
        ArrayList<GeoInformation> geoInformations = new ArrayList<GeoInformation>();

        BufferedReader reader = null;
        double deltaLon;
        double rotationRow;
        double rotationCol;
        double deltaLat;
        double lonUpperLeft;
        double latUpperLeft;

        // This block reads a world file
        try {
            reader = new BufferedReader(new FileReader(worldFile));

            // The six lines are read in world-file order: pixel size in x, two rotation terms,
            // pixel size in y, then the x and y of the upper-left pixel; each must parse as a
            // double.
            deltaLon = Double.valueOf(reader.readLine());
            rotationRow = Double.valueOf(reader.readLine());
            rotationCol = Double.valueOf(reader.readLine());
            deltaLat = Double.valueOf(reader.readLine());
            lonUpperLeft = Double.valueOf(reader.readLine());
            latUpperLeft = Double.valueOf(reader.readLine());
        } catch (RuntimeException ex) {
            throw new IOException("world file is invalid");
        } finally {
            if (reader != null) reader.close();
        }

        // Only axis-aligned rasters are handled; with both rotation terms zero, the other three
        // corners follow from the pixel sizes alone.
        if(rotationRow != 0 || rotationCol != 0) {
            throw new IOException("unsupported world file (rotation is not supported)");
        }

        // calculate the remaining coordinates
        double deltaHor = deltaLon * (imageWidth - 1);
        // The spans use size minus one because the corners are pixel indices 0 and width-1 or
        // height-1; width 101 with x size 0.5 gives a horizontal span of 50.
        double deltaVer = deltaLat * (imageHeight - 1);
        // The y size is added with its sign, so a negative value puts the lower edge below the
        // upper one: upper 48, height 51, y size -0.2 gives 48 + (-10) = 38.
        double latLowerLeft = latUpperLeft + deltaVer;
        double lonLowerLeft = lonUpperLeft;
        double latLowerRight = latUpperLeft + deltaVer;
        // The horizontal span is taken as its absolute value, so the right longitude is never less
        // than the left: upper-left 10 with a span of 50 or -50 gives 60.
        double lonLowerRight = lonUpperLeft + (deltaHor < 0 ? deltaHor * -1 : deltaHor);
        double latUpperRight = latUpperLeft;
        double lonUpperRight = lonLowerRight;

        // UtmCoordinate takes latitude first, then longitude.
        UtmCoordinate upperLeft = new UtmCoordinate(latUpperLeft, lonUpperLeft);
        UtmCoordinate lowerRight = new UtmCoordinate(latLowerRight, lonLowerRight);
        UtmCoordinate upperRight = new UtmCoordinate(latUpperRight, lonUpperRight);
        UtmCoordinate lowerLeft = new UtmCoordinate(latLowerLeft, lonLowerLeft);

        // Entries are added in the order upper left, upper right, lower left, lower right, each
        // with the pixel sizes read from the file plus its own pixel index and geo coordinate.
        GeoInformation ping;

        // upper left
        ping = new GeoInformation();
        ping.setPixelPositionInPicture(GeoInformation.PixelInPicture.UPPER_LEFT);
        ping.setPixelCoordinateX(0);
        ping.setPixelCoordinateY(0);
        ping.setPixelSizeX(Double.valueOf(deltaLon));
        ping.setPixelSizeY(Double.valueOf(deltaLat));
        ping.setGeoCoordinate(upperLeft);
        geoInformations.add(ping);

        // upper right
        ping = new GeoInformation();
        ping.setPixelPositionInPicture(GeoInformation.PixelInPicture.UPPER_RIGHT);
        ping.setPixelCoordinateX(imageWidth - 1);     // x
        ping.setPixelCoordinateY(0);
        ping.setPixelSizeX(Double.valueOf(deltaLon));
        ping.setPixelSizeY(Double.valueOf(deltaLat));
        ping.setGeoCoordinate(upperRight);
        geoInformations.add(ping);

        // lower left
        ping = new GeoInformation();
        ping.setPixelPositionInPicture(GeoInformation.PixelInPicture.LOWER_LEFT);
        ping.setPixelCoordinateX(0);
        ping.setPixelCoordinateY(imageHeight - 1);    // y
        ping.setPixelSizeX(Double.valueOf(deltaLon));
        ping.setPixelSizeY(Double.valueOf(deltaLat));
        ping.setGeoCoordinate(lowerLeft);
        geoInformations.add(ping);

        // lower right
        ping = new GeoInformation();
        ping.setPixelPositionInPicture(GeoInformation.PixelInPicture.LOWER_RIGHT);
        ping.setPixelCoordinateX(imageWidth - 1);     // x
        ping.setPixelCoordinateY(imageHeight - 1);    // y
        ping.setPixelSizeX(Double.valueOf(deltaLon));
        ping.setPixelSizeY(Double.valueOf(deltaLat));
        ping.setGeoCoordinate(lowerRight);
        geoInformations.add(ping);

        return geoInformations;
    }

    /**
     * Returns the content of the world file as string.
     */
    private static String worldFileText(GeoPicture picture) {
        StringBuilder builder = new StringBuilder();
        int h = picture.getHeight();
        int w = picture.getWidth();
        UtmCoordinate ul = picture.getUpperLeft();
        UtmCoordinate lr = picture.getLowerRight();
        double lonLr = lr.getLongitude();
        double latUl = ul.getLatitude();
        double lonUl = ul.getLongitude();
        double latLr = lr.getLatitude();

        // The longitude span gets 360 added when the lower-right longitude is negative but the
        // upper-left one is not, keeping a positive width across the 180 meridian: 170 to -170
        // gives 360 + (-340) = 20.
        double l = ((lonLr < 0 && lonUl >= 0) ? 360d : 0d) + (lonLr - lonUl);
        // Dividing by width minus one turns the span back into a pixel size, matching
        // parseWorldFile: a span of 50 over width 101 gives 0.5.
        double deltaHor = l / (w - 1);

        // No wrap is applied vertically; a lower-right latitude below the upper-left one gives a
        // negative y size, such as (38 - 48) / 50 = -0.2.
        double deltaVer = (latLr - latUl) / (h - 1);
        double orgLon = ul.getLongitude();
        double orgLat = ul.getLatitude();

        // Six lines with the platform line separator and none after the last: x size, two zero
        // rotations so parseWorldFile accepts the file, y size, then the upper-left longitude and
        // latitude.
        builder.append(deltaHor).append(System.getProperty("line.separator"))
                .append(0d).append(System.getProperty("line.separator"))
                .append(0d).append(System.getProperty("line.separator"))
                .append(deltaVer).append(System.getProperty("line.separator"))
                .append(orgLon).append(System.getProperty("line.separator"))
                .append(orgLat);
        return builder.toString();
    }
}
