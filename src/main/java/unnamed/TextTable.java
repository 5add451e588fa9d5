package unnamed;

public class TextTable extends ResourceLoader
{
}
