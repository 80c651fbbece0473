// ATG platform stand-in: reads <gsa-template><item-descriptor name=".." super-type=".."><table
// name=".." id-column-names=".."><property name=".."/> into a repository's item descriptors.
package atg.adapter.gsa.xml;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.Table;
import atg.repository.RepositoryException;
import atg.vfs.VirtualFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateParser {

  public void parse(GSARepository pRepository, VirtualFile pFile) throws RepositoryException {
    Element template;
    try (InputStream in = pFile.getInputStream()) {
      template = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      throw new RepositoryException("Cannot parse " + pFile, e);
    }
    for (Element item : children(template, "item-descriptor")) {
      defineItemDescriptor(createItemDescriptor(pFile, pRepository, item), item);
    }
  }

  protected GSAItemDescriptor createItemDescriptor(VirtualFile pFile, GSARepository pRepository, Element pItem)
      throws RepositoryException {
    String superType = pItem.getAttribute("super-type");
    GSAItemDescriptor parent = superType.isEmpty() ? null : (GSAItemDescriptor) pRepository.getItemDescriptor(superType);
    return new GSAItemDescriptor(pItem.getAttribute("name"), pRepository, parent);
  }

  protected void defineItemDescriptor(GSAItemDescriptor pDescriptor, Element pItem) {
    for (Element tableElement : children(pItem, "table")) {
      Table table = createTable(pDescriptor.getRepository(), pItem, pDescriptor, tableElement);
      pDescriptor.addTable(table);
    }
  }

  protected Table createTable(GSARepository pRepository, Element pItem, GSAItemDescriptor pDescriptor, Element pTable) {
    Table table = new Table(pTable.getAttribute("name"), pDescriptor);
    table.setId(pTable.getAttribute("id-column-names"));
    for (Element property : children(pTable, "property")) {
      table.addPropertyDescriptor(new GSAPropertyDescriptor(property.getAttribute("name")));
    }
    return table;
  }

  private static List<Element> children(Element pParent, String pName) {
    List<Element> children = new ArrayList<Element>();
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && node.getNodeName().equals(pName)) {
        children.add((Element) node);
      }
    }
    return children;
  }
}
