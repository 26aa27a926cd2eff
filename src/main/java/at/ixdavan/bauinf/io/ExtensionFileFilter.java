package at.ixdavan.bauinf.io;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File filter accepting files which end with any of the given filename extensions.
 * <p />
 * The labels {@link #SINGULAR_LABEL} or {@link #PLURAL_LABEL} can be used conveniently.
 */
public class ExtensionFileFilter implements FileFormatFilter
{
	/** key used to retrieve the label for singular file */
	public static final String SINGULAR_KEY = "file_singular";
	/** default singular text for files in description of the file format */
	public static final String SINGULAR_LABEL = "File";
	/** key used to retrieve the label for plural files */
	public static final String PLURAL_KEY = "file_plural";
	/** default plural text for files in description of the file format */
	public static final String PLURAL_LABEL = "Files";
	
	/** extensions to check */
	private final String[] extensions;
	
	private final Map<String, String> labels = new HashMap<String, String>();
	
	/**
	 * Creates filter accepting files with specified extensions.
	 * 
	 * @param extension first extension for which files should be accepted
	 * @param others optional vararg of another extensions to be accepted
	 */
	public ExtensionFileFilter(String extension, String... others)
	{
		// The extension is stored without a dot; "xml" matches, but ".xml" would never match.
		if (extension == null || extension.isEmpty())
		{
			throw new IllegalArgumentException("invalid extension argument: " + extension);
		}
		
		// Each extension is lower-cased here and accept lower-cases the file's extension, so
		// matching ignores case.
		this.extensions = new String[(others == null) ? 1 : others.length + 1];
		this.extensions[0] = extension.toLowerCase();
		if (others != null)
		{
			for (int i = 0; i < others.length; i++)
			{
				this.extensions[i + 1] = others[i].toLowerCase();
			}
		}
		labels.put(SINGULAR_KEY, SINGULAR_LABEL);
		labels.put(PLURAL_KEY, PLURAL_LABEL);
	}
	
	/**
	 * Creates filter accepting files with specified extensions.
	 * 
	 * @param labelTranslations labels to use, keyed by {@link #SINGULAR_KEY} and {@link #PLURAL_KEY}
	 * @param extension first extension for which files should be accepted
	 * @param others optional vararg of other extensions to be accepted
	 */
	public ExtensionFileFilter(Map<String, String> labelTranslations, String extension, String... others)
	{
		this(extension, others);
		// Applied after the defaults, so given translations replace the "File"/"Files" labels and
		// missing keys keep them.
		labels.putAll(labelTranslations);
	}
	
	/**
	 * @return the file name extensions known to be accepted by this filter
	 */
	public List<String> getExtensions()
	{
		// A fixed-size view backed by the array; set() changes the filter, and add() throws.
		return Arrays.asList(this.extensions);
	}
	
	@Override
	public boolean accept(File pathname)
	{
		// Directories are always rejected, so this filter cannot be used to browse into folders.
		if (pathname.isFile())
		{
			String filename = pathname.getName();
			// separator is ".", get last occurrence
			int i = filename.lastIndexOf('.');
			// Rejects names like ".xml" (dot first) and "a." (dot last); "a.b.XML" yields "xml".
			if (i > 0 && i < filename.length() - 1)
			{
				String extension = filename.substring(i + 1).toLowerCase();
				for (int j = 0; j < this.extensions.length; j++)
				{
					if (extension.equals(this.extensions[j]))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public String getDescription()
	{
		StringBuilder description = new StringBuilder();
		if (this.extensions.length == 1)
		{
			description.append(labels.get(SINGULAR_KEY));
		}
		else
		{
			description.append(labels.get(PLURAL_KEY));
		}
		description.append(' ');
		for (int i = 0; i < this.extensions.length; i++)
		{
			description.append("*.").append(extensions[i]).append(", ");
		}
		// Removes the trailing ", ", e.g. "Files *.xml, *.txt".
		description.setLength(description.length() - 2);
		return description.toString();
	}
}
