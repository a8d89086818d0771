/*
 * An ArrayAdapter whose filter ignores the typed constraint, so every item in the list given to
 * the constructor stays available.
 */
package com.raldetia.mcaliper.view.custom;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

public class NoFilterAdapter extends ArrayAdapter
{
  private Filter filter = new NoFilter();
  public List items;

  public NoFilterAdapter( Context context, int resource, List objects )
  {
    super( context, resource, objects );
    this.items = objects;
  }

  @Override public Filter getFilter()
  {
    return filter;
  }

  /**
   * Filter that does not filter: it always returns all items.
   */
  private class NoFilter extends Filter
  {
    @Override
    protected Filter.FilterResults performFiltering( CharSequence constraint )
    {
      FilterResults results = new FilterResults();

      // The results point at the original list rather than a copy; publishResults ignores them and
      // only refreshes the adapter.
      results.values = items;
      results.count = items.size();

      return results;
    }

    @Override
    protected void publishResults( CharSequence contraint, FilterResults results )
    {
      notifyDataSetChanged();
    }
  }
}
