/*
 * Reads photo metadata and makes thumbnails. getExifMetadata pulls GPS, orientation, date taken,
 * size and camera fields from JPEG EXIF, then falls back to ImageIO readers for missing
 * dimensions. Thumbnails are built by running a convert operation through im4java: the file
 * overload first tries the embedded EXIF thumbnail for small targets, and otherwise converts the
 * file itself; the BufferedImage overload passes the image to the command directly. Both write to
 * a temp file, read it back with ImageIO and delete it, and both share the orientation correction
 * in adjustOperationForOrientation. The gm executable's directory is found once at class load
 * through ResourceHelper.
 */
package com.elrador.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.metadata.photo.ExifMetadata;
import com.elrador.local.server.metadata.photo.ExifOrientation;
import com.elrador.os.Platform;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.core.ImageCommand;

public class PhotoHelper {
	private final static Log log = LogFactory.getLog(PhotoHelper.class);

    private final static String GRAPHICS_MAGICK_EXEC = Platform.isWindows() ? "gm.exe" : "gm";
    /**
     * Searched in ResourceHelper's ordered directories; when not found, the path stays null and
     * commands run without an explicit search path.
     */
    private final static File GRAPHICS_MAGICK_FILE = ResourceHelper.findResource(GRAPHICS_MAGICK_EXEC);
    private final static String GRAPHICS_MAGICK_PATH = (GRAPHICS_MAGICK_FILE != null) ? GRAPHICS_MAGICK_FILE.getParent() : null;
	
	/**
	 * Returns null when the source already fits; otherwise it caps each side and shrinks one to
	 * keep the source ratio. For a 4000x3000 source and an 800x800 maximum, the target starts at
	 * 800x800, and the target ratio 1.0 is below the source ratio 1.333, so the height becomes 800
	 * / 1.333 = 600, giving 800x600. The int casts truncate.
	 */
	public static Dimensions getThumbnailResolution(Dimensions sourceRes,
            Dimensions maxThumbRes) {
        if (sourceRes.getHeight() <= maxThumbRes.getHeight()
                && sourceRes.getWidth() <= maxThumbRes.getWidth()) {
            return null;
        }

        int targetHeight = Math.min(sourceRes.getHeight(), maxThumbRes.getHeight());
        int targetWidth = Math.min(sourceRes.getWidth(), maxThumbRes.getWidth());

        double sourceRatio = (double) sourceRes.getWidth() / sourceRes.getHeight();

        double targetRatio = (double) targetWidth / targetHeight;
        if (targetRatio < sourceRatio) {
            targetHeight = (int) (targetWidth / sourceRatio);
        } else {
            targetWidth = (int) (targetHeight * sourceRatio);
        }

        return new Dimensions(targetWidth, targetHeight);
    }
	
    /**
     * From a rational piece string (86/1) to the corresponding coordinate in
     * double. Format of rational pieces: N/D
     */
    private static double parsePiece(String piece) {
        // A piece without "/" makes sides[1] throw ArrayIndexOutOfBoundsException; the division is
        // done in float.
        String[] sides = piece.split("/");
        return Float.parseFloat(sides[0]) / Float.parseFloat(sides[1]);
    }
    
    /**
     * From a the piece string (86/1 30/1 20000000/600000) and the direction reference 
     * (N/S/W/E) to the corresponding coordinates in double. Using formula:
     * result= piece0 + piece1/60 + piece2/3600
     * Format of exif dms: N/D N/D N/D
     */
    private static double parseCoordinates(String exifCoors, String coorDir) {
        // For "86/1 30/1 20000000/600000" the pieces are 86, 30 and 33.333, giving 86 + 0.5 +
        // 0.00926 = 86.50926. Any reference other than exactly "N" or "E" makes the result
        // negative.
        String[] pieces = exifCoors.split(" ");
        double result = parsePiece(pieces[0]) + parsePiece(pieces[1]) / 60
                        + parsePiece(pieces[2]) / 3600;
        if(coorDir.equals("N") || coorDir.equals("E")) {
            return result;
        } else {
            return -1*result;
        }
    }
    
    /**
     * Build the ExifMetadata instance for a given image file. 
     */
    public static ExifMetadata getExifMetadata(File imageFile) throws IOException {
        ExifMetadata exifMetadata = new ExifMetadata();
        try {
            // A failure to read the JPEG segments, or to read a tag below, leaves the method with
            // an IOException and skips the dimension fallback.
            Metadata metadata = JpegMetadataReader.extractMetadataFromJpegSegmentReader(new JpegSegmentReader(imageFile));
            Directory exifDirectory = metadata.getDirectory(ExifDirectory.class);
            Directory gpsDirectory = metadata.getDirectory(GpsDirectory.class);

            if (gpsDirectory.containsTag(GpsDirectory.TAG_GPS_ALTITUDE)) {
                exifMetadata.setAltitude(gpsDirectory.getString(GpsDirectory.TAG_GPS_ALTITUDE));
            }

            if (gpsDirectory.containsTag(GpsDirectory.TAG_GPS_LONGITUDE)
                    && gpsDirectory.containsTag(GpsDirectory.TAG_GPS_LONGITUDE_REF)) {
                exifMetadata.setLongitude(String.valueOf(parseCoordinates(gpsDirectory
                        .getString(GpsDirectory.TAG_GPS_LONGITUDE), gpsDirectory
                        .getString(GpsDirectory.TAG_GPS_LONGITUDE_REF))));
            }

            if (gpsDirectory.containsTag(GpsDirectory.TAG_GPS_LATITUDE)
                    && gpsDirectory.containsTag(GpsDirectory.TAG_GPS_LATITUDE_REF)) {
                exifMetadata.setLatitude(String.valueOf(parseCoordinates(gpsDirectory
                        .getString(GpsDirectory.TAG_GPS_LATITUDE), gpsDirectory
                        .getString(GpsDirectory.TAG_GPS_LATITUDE_REF))));
            }

            if (exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
                exifMetadata.setOrientation(ExifOrientation.getOrientation(exifDirectory
                        .getInt(ExifDirectory.TAG_ORIENTATION)));
            }

            if (exifDirectory.containsTag(315)) {
                exifMetadata.setAuthor(exifDirectory.getString(315));
            }

            if (exifDirectory.containsTag(ExifDirectory.TAG_DATETIME_ORIGINAL)) {
                String photoDate = exifDirectory.getString(ExifDirectory.TAG_DATETIME_ORIGINAL);
                // Parsed in the JVM's default time zone and stored as whole seconds since the
                // epoch, as a string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                try {
                    Date d = sdf.parse(photoDate);
                    exifMetadata.setDateTaken(String.valueOf(d.getTime() / 1000));
                } catch (ParseException pe) {
                    // A bad date is only logged, and the remaining fields are still read.
                    log.error("Error parsing date: " + pe);
                }
            }

            if (exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_WIDTH)) {
                exifMetadata.setWidth(exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH));
            }

            if (exifDirectory.containsTag(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT)) {
                exifMetadata.setHeight(exifDirectory.getInt(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT));
            }
            
            if (exifDirectory.containsTag(ExifDirectory.TAG_MAKE)) {
                exifMetadata.setCameraMake(exifDirectory.getString(ExifDirectory.TAG_MAKE));
            }
            
            if (exifDirectory.containsTag(ExifDirectory.TAG_MODEL)) {
                exifMetadata.setCameraModel(exifDirectory.getString(ExifDirectory.TAG_MODEL));
            }
            
        } catch (MetadataException mde) {
            log.error("Error processing Metadata: " + mde);
            throw new IOException(mde.getMessage());
        } catch (JpegProcessingException jpe) {
            log.error("Error processing Metadata: " + jpe);
            throw new IOException(jpe.getMessage());
        }
        
        // The fallback runs when either stored dimension is negative.
        if (exifMetadata.getHeight() < 0 || exifMetadata.getWidth() < 0) {
            // get dimensions without loading image data
            String suffix = StringUtils.substringAfterLast(imageFile.getName(), ".").toLowerCase();
            Iterator iter = ImageIO.getImageReadersBySuffix(suffix);
            while (iter.hasNext()) {
                ImageReader reader = (ImageReader) iter.next();
                FileImageInputStream input = null;
                try {
                    input = new FileImageInputStream(imageFile);
                    reader.setInput(input);
                    // Reading only the header dimensions avoids decoding the pixels. The first
                    // reader that returns non-negative values wins, and an IOException from one
                    // reader is logged before the next is tried.
                    int w = reader.getWidth(reader.getMinIndex());
                    int h = reader.getHeight(reader.getMinIndex());
                    if (w >= 0 && h >= 0) {
                        exifMetadata.setWidth(w);
                        exifMetadata.setHeight(h);
                        break;
                    }
                } catch (IOException io) {
                    log.error("Failed to read image data from " + imageFile, io);
                } finally {
                    // Each reader is disposed and its stream closed, even after the successful
                    // break.
                    reader.dispose();
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException io) {
                            log.warn("Failed to close image stream for " + imageFile, io);
                        }
                    }
                }
            }
        }

        return exifMetadata;
    }

    /**
     * JPEG files get their EXIF orientation read first. Targets of at most 160x160 try the
     * embedded EXIF thumbnail through the BufferedImage overload. Otherwise, or when that fails,
     * the whole file is converted with whatever orientation was found; non-JPEG files go straight
     * to conversion with Unknown.
     */
    public static RenderedImage getThumbnailImage(File imageFile, Dimensions maxThumbRes)
            throws IOException {
        if (imageFile == null) {
            return null;
        }

        ExifOrientation exifOrientation = ExifOrientation.Unknown;
        try {
            String suffix = StringUtils.substringAfterLast(imageFile.getName(), ".").toLowerCase();
            if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
				Metadata metadata = JpegMetadataReader.extractMetadataFromJpegSegmentReader(new JpegSegmentReader(imageFile));
				Directory exifDirectory = metadata.getDirectory(ExifDirectory.class);

				// Get the EXIF orientation
				try {
					if (exifDirectory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
						exifOrientation = ExifOrientation.getOrientation(exifDirectory.getInt(ExifDirectory.TAG_ORIENTATION));
					}
				} catch (MetadataException me) {
					log.warn("Could not get EXIF orientation for: " + imageFile.getAbsolutePath(), me);
				}

				// If the requested thumbnail is small enough, then we can use the embedded thumbnail from EXIF
				if (maxThumbRes.getWidth() <= 160  && maxThumbRes.getHeight() <= 160) {
					if (exifDirectory.containsTag(ExifDirectory.TAG_THUMBNAIL_DATA)) {
						BufferedImage bi = null;
						try {
							byte[] data = exifDirectory.getByteArray(ExifDirectory.TAG_THUMBNAIL_DATA);
							if (data != null) {
								bi = ImageIO.read(new ByteArrayInputStream(data));
							}
							if (bi != null) {
								log.debug("Using EXIF Thumbnail for file: " + imageFile + ", size: " + maxThumbRes + ", orientation: " + exifOrientation);
								return getThumbnailImage(bi, maxThumbRes, exifOrientation);
							}
						} catch (Exception e) {
							log.warn("Could not get thumbnail from EXIF: " + imageFile.getAbsolutePath(), e);
						} finally {
							// Flushing the decoded EXIF image after returning is allowed because
							// the result is a separate image read back from a temp file.
							if (bi != null) bi.flush();
						}
					}
				}
            }
        } catch (JpegProcessingException jpe)  {
			// The file is still converted, using the orientation found before the failure, or
			// Unknown.
			log.warn("Could not parse EXIF from: " + imageFile.getAbsolutePath(), jpe);
        }
        
        return getThumbnailImage(imageFile, maxThumbRes, exifOrientation);
    }
    
    /**
     * Runs the steps size hint, input, thumbnail, colorspace, orientation and output. Extensions
     * listed as alpha-capable are written as png and all others as jpg. Returns null on command
     * failure, on interruption or when ImageIO cannot read the output.
     */
    public static RenderedImage getThumbnailImage(File imageFile, Dimensions maxThumbRes, ExifOrientation exifOrientation)
            throws IOException {
        if (imageFile == null) {
            return null;
        }

        // ConvertCmd(true) runs GraphicsMagick's gm rather than ImageMagick's convert.
        ImageCommand cmd = new ConvertCmd(true);
        if (GRAPHICS_MAGICK_PATH != null) {
            cmd.setSearchPath(GRAPHICS_MAGICK_PATH);
        }

        String suffix = StringUtils.substringAfterLast(imageFile.getName(), ".").toLowerCase();

        String targetSuffix = null;
        if (FileCategory.getAlphaImageExtensions().contains(suffix)) {
            targetSuffix = "png";
        } else {
            targetSuffix = "jpg";
        }

        IMOperation op = new IMOperation();
        // The size option must be added before the input placeholder so that it applies while the
        // input is read.
        if ("jpg".equals(suffix) || "jpeg".equals(suffix)) {
            /* size hint for the JPEG decoder */
            op.size(maxThumbRes.getWidth(), maxThumbRes.getHeight());
        }
        op.addImage();

        // The ">" flag only shrinks images larger than the box; smaller ones keep their size.
        op.thumbnail(maxThumbRes.getWidth(), maxThumbRes.getHeight(), ">");
        if ("jpg".equals(targetSuffix)) {
            op.colorspace("RGB");
        }

        // adjust for EXIF orientation
		adjustOperationForOrientation(op, exifOrientation);

        op.addImage();

        File tempImage = null;
        File localImageFile = null;
        File imageToProcess = imageFile;

        try {
            tempImage = File.createTempFile("photoThumb", "." + targetSuffix);

            // On Windows, an input path with non-ASCII characters is copied to an ASCII temp path
            // before being handed to the external command.
            if (Platform.isWindows() && !StringUtils.isAsciiPrintable(imageFile.getAbsolutePath())) {
                log.info("snapshotting image file " + imageFile + " for resize due to non-ASCII filename");
                localImageFile = File.createTempFile("photo_input_", "." + targetSuffix);
                FileUtility.copy(imageToProcess, localImageFile);
                imageToProcess = localImageFile;
            }

            cmd.run(op, imageToProcess.getAbsolutePath(), tempImage.getAbsolutePath());

            // The result is fully decoded into memory, so deleting the temp file in finally does
            // not affect it.
            BufferedImage res = ImageIO.read(tempImage);
            if (res != null) {
                res.flush();
            }
            return res;
        } catch (IM4JavaException e) {
            log.info("IM4Java failed on file=" + imageFile, e);
            return null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            if (tempImage != null) {
                tempImage.delete();
            }
            if (localImageFile != null) {
                localImageFile.delete();
            }
        }
    }
 
    public static RenderedImage getThumbnailImage(BufferedImage bi, Dimensions maxThumbRes)
            throws IOException {
    	return getThumbnailImage(bi, maxThumbRes, ExifOrientation.Unknown);
    }

    /**
     * The image is passed as the command's first input placeholder, and -resize is used instead of
     * -thumbnail. Images with an alpha channel go through png to keep transparency, and all others
     * through jpg converted to RGB.
     */
    public static RenderedImage getThumbnailImage(BufferedImage bi, Dimensions maxThumbRes, ExifOrientation exifOrientation)
        throws IOException {

        if (bi == null) {
            return null;
        }

        ImageCommand cmd = new ConvertCmd(true);
        if (GRAPHICS_MAGICK_PATH != null) {
            cmd.setSearchPath(GRAPHICS_MAGICK_PATH);
        }

        IMOperation op = new IMOperation();
        op.addImage();
        op.resize(maxThumbRes.getWidth(), maxThumbRes.getHeight(), ">");

        File tempImage = null;
        String extension = bi.getColorModel().hasAlpha() ? ".png" : ".jpg";
        if (".jpg".equals(extension)) {
            op.colorspace("RGB");
        }
        
        // adjust for EXIF orientation
        adjustOperationForOrientation(op, exifOrientation);
        
        op.addImage();
        try {
            tempImage = File.createTempFile("photoThumb", extension);
            cmd.run(op, bi, tempImage.getAbsolutePath());
            BufferedImage res = ImageIO.read(tempImage);
            if (res != null) {
                res.flush();
            }
            return res;
        } catch (IM4JavaException e) {
            log.info("IM4Java failed on image=" + bi, e);
            return null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            if (tempImage != null) {
                tempImage.delete();
            }
        }
    }

	/**
	 * Operations apply in the order they are added, so flip then rotate differs from rotate then
	 * flip. flip mirrors top to bottom and flop mirrors left to right. TopLeft and any other value
	 * add nothing.
	 */
	private static void adjustOperationForOrientation(IMOperation op, ExifOrientation orientation) {
		switch (orientation) {
		case BottomLeft:
	        op.flip();
			break;
		case BottomRight:
	        op.rotate(180.0d);
			break;
		case TopRight:
	        op.flop();
			break;
		case LeftTop:
	        op.flip();
	        op.rotate(90d);
			break;
		case RightTop:
	        op.rotate(90d);
			break;
		case RightBottom:
	        op.flop();
	        op.rotate(90d);
			break;
		case LeftBottom:
	        op.rotate(270d);
			break;
		case TopLeft:
		default:
			// Nothing to do here
		}
	}

}
