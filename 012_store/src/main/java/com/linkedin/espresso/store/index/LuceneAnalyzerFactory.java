/*
 * Builds one analyzer for a schema's indexed fields. StandardAnalyzer is the default, and each
 * field whose index mode is neither ANALYZED nor ANALYZED_NO_NORMS, such as NOT_ANALYZED, gets
 * KeywordAnalyzer, so its whole value becomes one token.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.schema.api.FieldIndexSpec;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.util.Version;

/**
 * Analyzers for the indexed fields of a document schema: text fields are tokenized, attribute fields are kept whole.
 */
public class LuceneAnalyzerFactory
{
  public static Analyzer getPerFieldAnalyzer(Map<String, FieldIndexSpec> indexedFields)
  {
    // Fields that are not in the map fall back to this default.
    PerFieldAnalyzerWrapper analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(Version.LUCENE_CURRENT));
    for (Map.Entry<String, FieldIndexSpec> field : indexedFields.entrySet())
    {
      if (field.getValue().getIndex() != Field.Index.ANALYZED
          && field.getValue().getIndex() != Field.Index.ANALYZED_NO_NORMS)
      {
        analyzer.addAnalyzer(field.getKey(), new KeywordAnalyzer());
      }
    }
    return analyzer;
  }
}
