package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column$Type;
import at.ixdavan.bauinf.db.util.Table;

/**
 * The constant names are the column names, and their order follows the columns in the table.
 */
enum QuestionTypeDbImpl$Column implements Column {

  ID(Column$Type.INTEGER),
  LABEL(Column$Type.VARCHAR);

  private final Column$Type type;

  QuestionTypeDbImpl$Column(Column$Type type) {
    this.type = type;
  }

  @Override
  public Column$Type getType() {
    return type;
  }

  @Override
  public Table getTable() {
    return null;
  }
}
