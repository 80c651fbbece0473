// ATG platform stand-in: a repository defined by XML files on the config path, parsed once.
package atg.adapter.gsa;

import atg.adapter.gsa.xml.TemplateParser;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.vfs.VirtualFile;
import atg.xml.XMLFile;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSARepository extends GenericService {
  protected XMLFile[] mDefinitionFiles;
  protected boolean mParsedFirstPass;
  protected long mLastCheckTablesTime;
  final Map<String, GSAItemDescriptor> mItemDescriptors = new LinkedHashMap<String, GSAItemDescriptor>();

  /**
   * Each name is a path on the config path, such as /atg/Repository.xml; its layers are the files found there.
   */
  public void setDefinitionFiles(String[] pNames) {
    mDefinitionFiles = new XMLFile[pNames.length];
    for (int i = 0; i < pNames.length; i++) {
      mDefinitionFiles[i] = new XMLFile(getNucleus().getConfigurationFileSystems().getFiles(pNames[i]));
    }
  }

  public String getRepositoryName() {
    return getName();
  }

  public RepositoryItemDescriptor getItemDescriptor(String pName) throws RepositoryException {
    return mItemDescriptors.get(pName);
  }

  public void initialize() throws RepositoryException {
    if (!mParsedFirstPass) {
      TemplateParser parser = new TemplateParser();
      for (XMLFile file : mDefinitionFiles == null ? new XMLFile[0] : mDefinitionFiles) {
        for (VirtualFile source : file.getSourceFiles()) {
          parser.parse(this, source);
        }
      }
      mParsedFirstPass = true;
    }
    mLastCheckTablesTime = System.currentTimeMillis();
  }

  @Override
  public void doStartService() throws Exception {
    initialize();
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("GSARepository " + getRepositoryName());
    for (GSAItemDescriptor descriptor : mItemDescriptors.values()) {
      text.append("\n  item descriptor ").append(descriptor);
    }
    return text.toString();
  }
}
