package com.elrador.media.itunes.artwork;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Locates an iTunes artwork file (.itc) for an artwork ID inside the given library directories. It
 * decodes the file by skipping its 'itch' and 'item' headers and handing the remaining bytes to
 * ImageIO.
 */
public class iTunesArtworkParser {

    /**        
     * The iTunes Artwork directory, which is located within each
     * iTunes library directory.
     */
    public static final String ITUNES_ARTWORK_DIRECTORY = "Album Artwork";

    /* Constants */
    private static final String[] ITUNES_ARTWORK_CACHE_DIRECTORIES = {"Cache", "Local"};
    private static final int BUFFER_SIZE = 1024;

    /* The properties of the iTunes library. */
    private String iTunesLibraryID;
    private Set<File> iTunesLibraries;

    /**
     * Both arguments are required. The set is kept by reference, so later changes to it change
     * which libraries findArtworkFile searches.
     */
    public iTunesArtworkParser(String iTunesLibraryID, Set<File> iTunesLibraries) {
        if (iTunesLibraryID == null || iTunesLibraries == null) {
            throw new NullPointerException();
        }

        this.iTunesLibraryID = iTunesLibraryID;
        this.iTunesLibraries = iTunesLibraries;
    }

    /**
     * Parses the Artwork file for the iTunes artwork ID and returns a 
     * BufferedImage representation. 
     * @throws IOException The stream terminated prematurely or another IO error
     *     occurred.
     * @throws ParseException The file is in an invalid format.
     */
    public BufferedImage parseArtwork(String artworkId)
            throws ParseException, IOException {
        return parseArtwork(findArtworkFile(artworkId));
    }

    /**
     * Parses the Artwork file into a BufferedImage representation. 
     * @throws IOException The stream terminated prematurely or another IO error
     *     occurred.
     * @throws ParseException The file in an invalid format.
     */
    public BufferedImage parseArtwork(File file) throws ParseException, IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(file));
        BufferedImage bufferedImage = null;

        try {
            // The 'itch' size counts from the start of the file and includes this 4-byte field,
            // which is why bytesParsed starts at 4.
            int itchHeaderSize = dis.readInt();
            int bytesParsed = 4;
            String itchHeader;
            int itemHeaderSize;

            // Must begin with 'itch'.
            itchHeader = readDataString(dis, 4);
            bytesParsed += itchHeader.length();
            if (!itchHeader.equals("itch")) {
                throw new ParseException("Missing 'itch' header", bytesParsed);
            }

            // Skip all remaining 'itch' header data.
            bytesParsed += consumeStream(dis, itchHeaderSize - bytesParsed);    
            // If the declared size is not larger than the bytes already read, consumeStream skips
            // nothing. itemOffset keeps the file offset where the 'item' chunk starts, so later
            // ParseException offsets stay file-relative.
            int itemOffset = bytesParsed;

            // Skip the leading 'item' chunk value.
            dis.readInt();
            // From here bytesParsed counts within the 'item' chunk, again including its leading
            // 4-byte field.
            bytesParsed = 4;

            // Must begin with 'item'.
            itchHeader = readDataString(dis, 4);
            bytesParsed += itchHeader.length();
            if (!itchHeader.equals("item")) {
                throw new ParseException("Missing 'item' header", 
                    itemOffset + bytesParsed);
            }

            // Get the 'item' header size.
            itemHeaderSize = dis.readInt();
            // After the size field bytesParsed is 12, so an itemHeaderSize of 200 skips 188 more
            // bytes before the image data.
            bytesParsed += 4;

            // Skip all remaining 'item' header data.
            bytesParsed += consumeStream(dis,
                    itemHeaderSize - bytesParsed);

            // Pass the remaining data to the image reader.
            bufferedImage = ImageIO.read(dis);
        } finally {
            // The stream is closed on every path, including ParseException and IOException.
            dis.close();
            if (bufferedImage != null) {
                bufferedImage.flush();
            }
        }

        // Null when ImageIO finds no reader for the bytes after the headers.
        return bufferedImage;
    }

    /**
     * Reads data of the given length from the input stream and returns it as a 
     * String.
     * @throws IOException The stream terminated prematurely or another IO error
     *     occurred.
     * @throws ParseException The stream ended before numBytes bytes were read.
     */
    private String readDataString(InputStream is, int numBytes)
            throws ParseException, IOException {
        // Each byte becomes one char of the same value (0 to 255), so the result can be compared
        // with the ASCII tags. The ParseException offset is the index within this string, not a
        // file offset.
        String str = new String();
        int num;

        for (int i = 0; i < numBytes; i++) {
            num = is.read();

            if (num < 0) {
                throw new ParseException("Failed to read data string of length " + 
                        numBytes, i);
            }

            str += (char)num;
        }

        return str;
    }

    /**
     * Consumes numBytes number of bytes from the input stream. 
     * @return The number of bytes that were consumed. This should equal numBytes
     *     if the stream is valid.
     * @throws IOException The stream terminated prematurely or another IO error
     *     occurred.
     * @throws ParseException The stream ended before numBytes bytes were consumed.
     */
    private int consumeStream(InputStream is, int numBytes)
            throws ParseException, IOException {
        // Reads in chunks of at most BUFFER_SIZE and loops, because read may return fewer bytes
        // than asked. A zero or negative numBytes consumes nothing and returns 0.
        byte[] byteBuf = new byte[BUFFER_SIZE];
        int bytesRead = 0;

        for (; bytesRead < numBytes; ) {
            int numRead = is.read(byteBuf,
                    0,
                    Math.min(byteBuf.length, numBytes - bytesRead));

            // End of stream before the count was reached; the offset is the bytes consumed so far
            // in this call.
            if (numRead < 0) {
                throw new ParseException("Failed to consume stream of length " + 
                        numBytes, bytesRead);
            }

            bytesRead += numRead;
        }

        return bytesRead;
    }

    /**
     * Given an iTunes artwork ID, this method determines the File path where
     * the iTunes artwork would be located. The File is returned if found,
     * otherwise null.
     */
    public File findArtworkFile(String artworkId) {
        // Expected path: <library>/Album Artwork/<Cache or Local>/<library ID>/<3 levels>/<library
        // ID>-<artwork ID>.itc. The first existing file wins; libraries are tried in the set's
        // iteration order.
        File result = null;

        // Go through each iTunes library directory to find the artwork file.
        for (File iTunesLibraryDir : iTunesLibraries) {  
            File iTunesArtwork = 
                new File(iTunesLibraryDir, ITUNES_ARTWORK_DIRECTORY);

            if (!iTunesArtwork.exists()) {
                continue;
            }

            // Search the library directory structure for the artwork.
            outer: for (File cacheDir : getCacheDirs(iTunesArtwork)) {
                File currentDir = 
                    new File(cacheDir, iTunesLibraryID);
                // artworkId needs at least three characters. Lowercasing applies only to the
                // directory names; the file name below uses the ID as given.
                char[] artworkIdChars = artworkId.toLowerCase().toCharArray();  

                // Go down the directory tree based on the last 3 characters of
                // the artwork ID, starting with the last one. A digit maps to
                // "0<digit>", a letter to "1<letter index>".
                for (int trailingCharIdx = 1; 
                        trailingCharIdx <= 3; 
                        trailingCharIdx++) {
                    char currentChar = 
                        artworkIdChars[artworkIdChars.length - trailingCharIdx];
                    
                    String currentDirName = "";
                    if((currentChar >= 0x30) && (currentChar <= 0x39)) {
                        // numeric (0 - 9)
                        currentDirName = "0" + currentChar;
                    } else {
                        // non-numeric
                        currentDirName += 1;
                        // Example: an ID ending in "A3F" gives "15" for f, "03" for 3 and "10" for
                        // a, so the path is .../15/03/10. A letter gives its offset from 'a', so
                        // 'z' gives "125".
                        currentDirName += (currentChar - 0x61);
                    }
                    
                    currentDir = new File(currentDir, currentDirName);

                    // Check if the directory exists
                    if (!currentDir.exists()) {
                        // A missing level means the file cannot be under this cache directory;
                        // move on to the next one.
                        continue outer;
                    }
                }

                // Check if the artwork file exists
                result = 
                    new File(currentDir, iTunesLibraryID + "-" + artworkId + ".itc");

                if (result.exists()) {
                    break;
                } else {
                    // Reset so a miss leaves null, and the outer loop keeps searching the other
                    // libraries.
                    result = null;
                }
            }

            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * @param dir
     *     iTunes Artwork directory
     * @return
     *     A Set of cache directories that may house iTunes Artwork
     *     within @param dir
     */
    private Set<File> getCacheDirs(File dir) {
        // Only existing subdirectories are returned. If neither exists the set is empty and that
        // library is skipped.
        Set<File> result = new HashSet<File>();

        for(String cache : ITUNES_ARTWORK_CACHE_DIRECTORIES) {
            File f = new File(dir, cache);

            if(f.exists()) {
                result.add(f);
            }
        }

        return result;
    }
}
