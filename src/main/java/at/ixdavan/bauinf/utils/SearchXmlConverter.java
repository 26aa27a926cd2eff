/*
 * Converts a search, made of a search string, named filters with their chosen AdditionalInfo terms
 * and optional per-filter image bytes, to and from XML. toXml builds a SearchData root holding a
 * SearchString element and one Filter element per filter name, each with a base64 FilterImage and
 * FilterTerm ids. fromXml parses that shape back and looks each id up with
 * AdditionalInfo.findById. Both methods log failures and return null instead of throwing.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchXmlConverter
{
   private final static String searchDataTag = "SearchData";
   private final static String searchStringTag = "SearchString";
   private final static String filterTag = "Filter";
   private final static String filterTermTag = "FilterTerm";
   private final static String nameAttribute = "name";
   private final static String filterImageTag = "FilterImage";

   private static final Logger logger = Logger.getLogger(SearchXmlConverter.class);

   /**
    * Filter names come from the keys of getAdditionalInfo; getData is only looked up for those
    * names, so an image whose name has no term list is not written.
    */
   public static String toXml(AdditionalInfoBundle bundle)
   {
      String xmlString = null;
      try
      {
         DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
         Document doc = dBuilder.newDocument();
         Element searchElement = doc.createElement(searchDataTag);
         doc.appendChild(searchElement);

         Element searchStringElement = doc.createElement(searchStringTag);
         String searchString = bundle.getName();
         // With a null name the SearchString element is still written, just empty.
         if(searchString != null)
            searchStringElement.setTextContent(searchString);
         searchElement.appendChild(searchStringElement);


         Collection<String> filters = bundle.getAdditionalInfo().keySet();
         for(String filterName: filters)
         {
            List<AdditionalInfo> infos = bundle.getAdditionalInfo().get(filterName);
            Element filterElement = doc.createElement(filterTag);
            filterElement.setAttribute(nameAttribute, filterName);

            // The image goes before the terms, but fromXml matches children by name, so their
            // order does not matter when reading.
            byte[] bytes = bundle.getData().get(filterName);
            if(bytes != null)
            {
               try
               {
                  Element filterImageElement = doc.createElement(filterImageTag);
                  // Unchunked encoding gives one line with no breaks, e.g. bytes 01 02 03 become
                  // AQID.
                  String xmlBytesString = Base64.encodeBase64StringUnChunked(bytes);
                  if(xmlBytesString != null)
                     filterImageElement.setTextContent(xmlBytesString);
                  filterElement.appendChild(filterImageElement);
               }
               catch(Exception ex)
               {
                  logger.error("Couldn't convert image to base64", ex);
               }
            }

            // Null entries and entries without an id add nothing, so a filter can end up with no
            // FilterTerm children.
            for(AdditionalInfo info: infos)
            {
               Element filterTermElement = doc.createElement(filterTermTag);
               if(info != null && info.getId() != null)
               {
                  filterTermElement.setTextContent(info.getId() + "");
                  filterElement.appendChild(filterTermElement);
               }
            }
            searchElement.appendChild(filterElement);
         }



         // write the document into a string
         TransformerFactory transformerFactory = TransformerFactory.newInstance();
         Transformer transformer = transformerFactory.newTransformer();
         DOMSource source = new DOMSource(doc);
         StringWriter stringWriter = new StringWriter();
         TransformerFactory transFactory = TransformerFactory.newInstance();
         // Without a declaration the string starts directly with <SearchData>.
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.setOutputProperty(OutputKeys.METHOD, "xml");
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
         xmlString = stringWriter.toString();
      }
      catch(Exception ex)
      {
         logger.error("Error at xml handling", ex);
      }
      return xmlString;
   }

   /**
    * Returns null when parsing fails, when the root is not SearchData, or when no Filter element
    * was found; a search string alone does not produce a bundle.
    */
   public static AdditionalInfoBundle fromXml(String xmlString)
   {
      try
      {
         // LinkedHashMaps keep filters and images in document order, which matches the order toXml
         // wrote them.
         Map<String, List<AdditionalInfo>> filtersMap = new LinkedHashMap<String, List<AdditionalInfo>>();
         Map<String, byte[]> imagesMap = new LinkedHashMap<>();

         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // reject DOCTYPE declarations so no external entities are resolved
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document document = builder.parse(new InputSource(new StringReader(xmlString)));
         Element searchDataElement = document.getDocumentElement();
         String searchString = null;
         if(searchDataElement != null && searchDataElement.getNodeName().equals(searchDataTag))
         {
            // Only direct children of the root are read; other element names and text nodes are
            // ignored.
            NodeList list = searchDataElement.getChildNodes();
            for(int p = 0; p < list.getLength(); p++)
            {
               Node child = list.item(p);

               if(child.getNodeName().equals(searchStringTag))
               {
                  // If several SearchString elements appear, the last one wins.
                  searchString = child.getTextContent();
                  continue;
               }
               else if(child.getNodeName().equals(filterTag))
               {
                  List<AdditionalInfo> filterTermList = new ArrayList<AdditionalInfo>();

                  NamedNodeMap attributes = child.getAttributes();
                  // A Filter without a name attribute is stored under the null key, which
                  // LinkedHashMap accepts.
                  String filterName = null;
                  if(attributes != null)
                  {
                     Node nameNode = attributes.getNamedItem(nameAttribute);
                     if(nameNode != null)
                     {
                        filterName = nameNode.getTextContent();
                     }
                  }

                  NodeList filterList = child.getChildNodes();
                  for(int j = 0; j < filterList.getLength(); j++)
                  {
                     Node filterNode = filterList.item(j);
                     if(filterNode.getNodeName().equals(filterImageTag))
                     {
                        String text = filterNode.getTextContent();
                        try
                        {
                           // A decode failure only drops this image; the terms of the filter are
                           // still read.
                           imagesMap.put(filterName, Base64.decodeBase64(text));
                        }
                        catch(Exception ex)
                        {
                           logger.error("Couldn't convert base64 to image", ex);
                        }
                     }
                     else if(filterNode.getNodeName().equals(filterTermTag))
                     {
                        String termID = filterNode.getTextContent();
                        if(termID != null)
                        {
                           // A non-numeric id such as abc makes parseInt throw; the outer catch
                           // then returns null for the whole search, not just this term.
                           AdditionalInfo additionalInfo = AdditionalInfo.findById(Integer.parseInt(termID));
                           if(additionalInfo != null)
                           {
                              filterTermList.add(additionalInfo);
                           }
                           else
                           {
                              // Ids missing from the database are logged and left out, so the list
                              // can be shorter than what was written.
                              logger.error("Tag AdditionalInfo with ID " + termID + " not found in db!");
                           }
                        }
                     }
                  }
                  // A later Filter with the same name replaces the earlier term list, while its
                  // image is replaced only if the later one has an image.
                  filtersMap.put(filterName, filterTermList);
               }
            }
         }
         if(filtersMap.size() > 0)
            return new AdditionalInfoBundle(searchString, filtersMap, imagesMap);
      }
      catch(Exception ex)
      {
         logger.error("Error at xml handling", ex);
      }
      return null;
   }
}
