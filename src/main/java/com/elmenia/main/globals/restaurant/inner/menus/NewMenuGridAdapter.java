/*
 * Builds a restaurant menu screen as a sticky-header grid with two sections, each holding a single
 * item. Section 0 is a top block: the user's post and wanna-try counts, a horizontal dish image
 * carousel with five position dots, and a row of menu titles. Section 1 is one vertical
 * LinearLayout with a titled two-column grid for each section of the current menu, and its sticky
 * header carries the section-title strip. A scroll listener on the outer RecyclerView adds up the
 * vertical offset, subtracts the top block's height (kept current by a layout listener) and
 * compares the result with the tops of the section views to move the strip's highlight.
 * setSections swaps in another menu and resets the measurement and highlight state, and
 * scrollToSection scrolls the outer list to a chosen section.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
import com.elmenia.R;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Dish;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Menu;
import com.elmenia.util.models.Personalization;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class NewMenuGridAdapter extends StickyHeaderGridAdapter {
    private Context context;
    private int restaurantId;
    private final ArrayList<Dish> dishes;
    private ArrayList<Menu> menus;
    private ArrayList<com.elmenia.util.models.Section> sections;
    private MenusAdapter menusAdapter;
    private RecyclerView menuRecycler;
    private NewMenuStickyCategoriesAdapter newMenuStickySubTitles;
    private DishesGridWithSectionsAdapter dishesGridWithSectionsAdapter;
    private NewMenuImagesAdapter menuImagesAdapter;
    private BaseFragment containerFragment;
    private Personalization personalization;
    private SnapHelperOneByOne helper;
    /**
     * Height of the top block, refreshed on every layout pass; it converts the outer scroll offset
     * into an offset within section 1.
     */
    private int firstSectionheight;
    private Handler handler;
    /**
     * Running sum of every dy seen by the scroll listener. It stands for the outer list's scroll
     * offset from its start.
     */
    private int currentY;
    /**
     * Index of the section whose top is tested next while scrolling down; scrolling up steps it
     * back one at a time.
     */
    private int counter;
    /**
     * The scroll listener reads only its length, to find the last section index; it reads the tops
     * themselves fresh from dishesLayout.
     */
    private int[] menuSectionsTop;
    /**
     * Cleared by setSections, so the next scroll event or scrollToSection call measures again for
     * the new menu.
     */
    private boolean tookSectionsMeasurement;
    private Menu currentMenu;
    /**
     * The item view of section 1, set on its bind; it stays null until then.
     */
    private LinearLayout dishesLayout;

    public NewMenuGridAdapter(Context context, int restaurantId, ArrayList<Dish> dishes, ArrayList<Menu> menus, RecyclerView menuRecycler, BaseFragment containerFragment, Personalization personalization) {
        this.context = context;
        this.restaurantId = restaurantId;
        this.dishes = dishes;
        this.menus = menus;
        this.menuRecycler = menuRecycler;
        this.containerFragment = containerFragment;
        this.personalization = personalization;
        this.handler = new Handler();
        this.menuRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The offset is added before the null check, so scrolling done before section 1 is
                // bound is still counted.
                currentY = currentY + dy;
                if (dishesLayout == null) {
                    return; // section 1, which holds the dish sections, is not bound yet
                }
                // Measured on the first scroll after binding, once the child views have been laid
                // out and their tops are meaningful.
                if (!tookSectionsMeasurement) {
                    calculateSectionsTop();
                }
                if (dy >= 0) {
                    // Scrolling down before the last section: with a 2 px tolerance, once the
                    // scrolled distance past the top block reaches this section's top, the section
                    // is highlighted and counter moves on. Example: firstSectionheight 600 and
                    // section 2 top 1200; at currentY 1798, 1798 - 600 = 1198 >= 1198, so section
                    // 2 is bolded and counter becomes 3.
                    if (counter < menuSectionsTop.length - 1) {
                        if (currentY - firstSectionheight >= dishesLayout.getChildAt(counter).getTop() - 2) {
                            setBoldSection(counter);
                            ++counter;
                        }
                    } else {
                        // At the last section counter is not advanced; the section is highlighted
                        // once the scroll is more than 100 px past its top.
                        if (dishesLayout.getChildAt(counter).getTop() + 100 < currentY - firstSectionheight) {
                            setBoldSection(counter);
                        }
                    }
                } else {
                    // Scrolling up: counter steps back at most once per event, when the position
                    // is above the previous section's top plus 2 px, and the section at counter is
                    // then highlighted.
                    if (counter > 0) {
                        if (currentY - firstSectionheight < dishesLayout.getChildAt(counter - 1).getTop() + 2) {
                            --counter;
                        }
                        setBoldSection(counter);
                    }
                }
            }
        });

        new ArrayList<>();
        // The first menu is shown initially, so menus must hold at least one entry.
        currentMenu = menus.get(0);
        dishesGridWithSectionsAdapter = new DishesGridWithSectionsAdapter(context, menus.get(0), true);
        // The section-title strip starts with the first menu's sections and is handed this adapter
        // as a back-reference.
        newMenuStickySubTitles = new NewMenuStickyCategoriesAdapter(context, menus.get(0).getSections(), this);
    }

    /**
     * Ignores fling velocity: the snap target is the position of the view that LinearSnapHelper
     * currently finds closest to center, so a fling settles on that item instead of travelling
     * several items.
     */
    class SnapHelperOneByOne extends LinearSnapHelper {

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

            // Returning NO_POSITION makes SnapHelper skip its own fling handling, leaving the
            // normal fling.
            if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                return RecyclerView.NO_POSITION;
            }

            final View currentView = findSnapView(layoutManager);

            if (currentView == null) {
                return RecyclerView.NO_POSITION;
            }

            final int currentPosition = layoutManager.getPosition(currentView);

            if (currentPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }
            return currentPosition;
        }
    }

    private void setBoldSection(int counter) {
        newMenuStickySubTitles.setBoldSection(counter);
    }

    /**
     * Reads child x of dishesLayout for each section index, so dishesLayout must already hold at
     * least as many children as currentMenu has sections.
     */
    private void calculateSectionsTop() {
        tookSectionsMeasurement = true;
        menuSectionsTop = new int[currentMenu.getSections().size()];
        for (int x = 0; x < currentMenu.getSections().size(); x++) {
            menuSectionsTop[x] = dishesLayout.getChildAt(x).getTop();
        }
    }

    /**
     * Switches to another menu: the strip gets the new sections, and section 1 is rebound so its
     * grids are rebuilt from currentMenu. Highlighting restarts at the first section, and the tops
     * are measured again on the next scroll.
     */
    public void setSections(Menu menu) {
        this.tookSectionsMeasurement = false;
        counter = 0;
        this.currentMenu = menu;
        sections = menu.getSections();
        newMenuStickySubTitles.refreshSections(sections);
        newMenuStickySubTitles.notifyDataSetChanged();
        notifySectionDataSetChanged(1);
    }

    @Override
    public int getSectionCount() {
        // Section 0 is the top block and section 1 is the list of dish sections.
        return 2;
    }

    @Override
    public int getSectionItemCount(int section) {
        // Section 1's single item holds every dish section of the menu.
        return 1;
    }

    @Override
    public StickyHeaderGridAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        // Both sections share this header layout; onBindHeaderViewHolder hides it for section 0.
        View v = LayoutInflater.from(context).inflate(R.layout.new_menu_out_header_list_item, parent, false);
        return new MyHeaderViewHolder(v);
    }

    @Override
    public StickyHeaderGridAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 1 comes from getSectionItemViewType for section 0; type 2 is a bare vertical
        // LinearLayout that the bind fills.
        if (viewType == 1) {
            v = LayoutInflater.from(context).inflate(R.layout.new_menu_inner_top_container, parent, false);
        } else {
            v = new LinearLayout(context);
            ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);
        }
        return new MyItemViewHolder(v, viewType);
    }

    @Override
    public void onBindHeaderViewHolder(StickyHeaderGridAdapter.HeaderViewHolder viewHolder, int section) {
        final MyHeaderViewHolder holder = (MyHeaderViewHolder) viewHolder;
        // Hiding section 0's header leaves section 1's strip as the only header shown.
        if (section == 0) {
            holder.list_item_container.setVisibility(View.GONE);
        } else {
            holder.list_item_container.setVisibility(View.VISIBLE);
            holder.menu_subtitle_recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.menu_subtitle_recycler.setAdapter(newMenuStickySubTitles);
            ((SimpleItemAnimator) holder.menu_subtitle_recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onBindItemViewHolder(StickyHeaderGridAdapter.ItemViewHolder baseHolder, final int section, int offset) {
        final MyItemViewHolder holder = (MyItemViewHolder) baseHolder;
        if (section == 0) {
            Log.d("TAG", "numPosts: " + personalization.getNum_posts() + " numWants: " + personalization.getNum_wants());
            // The counts block is made visible only when at least one count is positive; otherwise
            // it is left as the layout defines it.
            if (personalization.getNum_posts() > 0 || personalization.getNum_wants() > 0) {
                holder.userHavePostsContainer.setVisibility(View.VISIBLE);
                holder.postsTv.setText(personalization.getNum_posts() + " Posts");
                holder.wannaTrysTv.setText(personalization.getNum_wants() + " Wanna Trys");
                String image_url = Member.getCurrentMember().getImage_url();
                if (image_url != null && !image_url.isEmpty()) {
                    if (!image_url.startsWith("http")) {
                        image_url = "http://" + image_url;
                    }
                    GlideApp.with(context).load(image_url).into(holder.profileImage);
                }
            }
            // Each bind of section 0 creates a new carousel adapter and snap helper over the same
            // dish list.
            menuImagesAdapter = new NewMenuImagesAdapter(context, dishes, containerFragment);
            holder.imagesRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.imagesRecycler.setAdapter(menuImagesAdapter);
            ((SimpleItemAnimator) holder.imagesRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

            // SnapHelper.attachToRecyclerView throws if the RecyclerView already has an
            // OnFlingListener, so the one left by a helper from an earlier bind is cleared first.
            holder.imagesRecycler.setOnFlingListener(null);
            helper = new SnapHelperOneByOne();
            helper.attachToRecyclerView(holder.imagesRecycler);
            // A fresh carousel starts at its first item, so the first dot is marked.
            selectDotAt(0, holder);
            if (holder.imagesRecycler != null) {
                // The holder keeps its listener so a rebind replaces it instead of stacking
                // another.
                if (holder.imagesScrollListener != null) {
                    holder.imagesRecycler.removeOnScrollListener(holder.imagesScrollListener);
                }
                holder.imagesScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            View centerView = helper.findSnapView(holder.imagesRecycler.getLayoutManager());
                            int pos = holder.imagesRecycler.getLayoutManager().getPosition(centerView);
                            // Scales the snapped position onto the five dots, 0 to 4. Example:
                            // with 10 dishes, position 6 gives round(6 / 10 * 4) = round(2.4) = 2,
                            // the third dot, and position 9 gives round(3.6) = 4, the last dot.
                            int index = Math.round((float) pos / dishes.size() * 4);
                            selectDotAt(index, holder);
                        }
                    }
                };
                holder.imagesRecycler.addOnScrollListener(holder.imagesScrollListener);
            }

            // The menu title row gets this adapter as a back-reference, the same as the section
            // strip.
            menusAdapter = new MenusAdapter(context, menus, this);
            holder.menu_main_titles_recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.menu_main_titles_recycler.setAdapter(menusAdapter);

            // The listener stays registered, so firstSectionheight follows every layout pass. It
            // is the offset between the outer scroll position and the tops of the dish section
            // views.
            // It is added once per holder: a rebind happens while the view is detached, where the
            // observer is a new one, so an earlier listener could not be removed there.
            if (holder.topLayoutListener == null) {
                holder.topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.d("Log", "Height: " + holder.topContainerLayout.getHeight());
                        firstSectionheight = holder.topContainerLayout.getHeight();
                    }
                };
                holder.topContainerLayout.getViewTreeObserver().addOnGlobalLayoutListener(holder.topLayoutListener);
            }
        } else {
            ((ViewGroup) holder.itemView).removeAllViews();
            for (int x = 0; x < currentMenu.getSections().size(); ++x) {
                View sectionView = LayoutInflater.from(context).inflate(R.layout.new_dishes_section, ((ViewGroup) holder.itemView), false);
                ((TextView) sectionView.findViewById(R.id.tvSection)).setText(currentMenu.getSections().get(x).getName());
                GridView sectionDishesGridView = (GridView) sectionView.findViewById(R.id.new_dishes_section_grid_view);
                // Returns true only for ACTION_MOVE, so the grid consumes drags without scrolling
                // its own content, while down and up events still reach it for taps.
                sectionDishesGridView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }
                });
                DishGridViewAdapter adapter = new DishGridViewAdapter(context, currentMenu.getSections().get(x).getSection_dishes(), true, containerFragment);
                sectionDishesGridView.setNumColumns(2);
                sectionDishesGridView.setAdapter(adapter);
                ((ViewGroup) holder.itemView).addView(sectionView);
            }
            // Publishing the layout enables the scroll listener and scrollToSection, which both
            // read the tops of its children.
            dishesLayout = ((LinearLayout) holder.itemView);
        }
    }

    @Override
    public int getSectionItemViewType(int section, int offset) {
        Log.d("TAG", "section: " + section + " offset: " + offset);
        // Must agree with onCreateItemViewHolder, which inflates the top block only for type 1.
        if (section == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Marks only the dot at index; an index outside 0 to 4 leaves every dot unmarked.
     */
    private void selectDotAt(int index, MyItemViewHolder holder) {
        for (int x = 0; x < holder.dots.length; x++) {
            if (x != index) {
                holder.dots[x].setBackgroundResource(R.drawable.dot);
            } else {
                holder.dots[x].setBackgroundResource(R.drawable.marked_dot);
            }
        }

    }

    /**
     * Holds the header's container and the recycler that shows the section-title strip.
     */
    public static class MyHeaderViewHolder extends StickyHeaderGridAdapter.HeaderViewHolder {
        LinearLayout list_item_container;
        RecyclerView menu_subtitle_recycler;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            list_item_container = ((LinearLayout) itemView.findViewById(R.id.list_item_container));
            menu_subtitle_recycler = ((RecyclerView) itemView.findViewById(R.id.menu_subtitle_recycler));
        }
    }

    /**
     * For type 1, holds the top block's views, with the five dots gathered in order for
     * selectDotAt. The two listener fields keep what onBindItemViewHolder added, so a rebind can
     * replace the scroll listener and keep the layout listener.
     */
    public static class MyItemViewHolder extends StickyHeaderGridAdapter.ItemViewHolder {
        RecyclerView menu_main_titles_recycler;
        RecyclerView imagesRecycler;
        RecyclerView dishesRecycler;
        LinearLayout menuLayout;
        ImageView[] dots;
        ImageView dot1, dot2, dot3, dot4, dot5;
        LinearLayout topContainerLayout, userHavePostsContainer;
        TextView postsTv, wannaTrysTv;
        CircleImageView profileImage;
        RecyclerView.OnScrollListener imagesScrollListener;
        ViewTreeObserver.OnGlobalLayoutListener topLayoutListener;

        public MyItemViewHolder(View itemView, int itemType) {
            super(itemView);
            if (itemType == 1) {
                imagesRecycler = ((RecyclerView) itemView.findViewById(R.id.imagesRecycler));
                menu_main_titles_recycler = ((RecyclerView) itemView.findViewById(R.id.menu_main_titles_recycler));
                dot1 = ((ImageView) itemView.findViewById(R.id.dot1));
                dot2 = ((ImageView) itemView.findViewById(R.id.dot2));
                dot3 = ((ImageView) itemView.findViewById(R.id.dot3));
                dot4 = ((ImageView) itemView.findViewById(R.id.dot4));
                dot5 = ((ImageView) itemView.findViewById(R.id.dot5));
                dots = new ImageView[]{dot1, dot2, dot3, dot4, dot5};
                topContainerLayout = (LinearLayout) itemView.findViewById(R.id.new_menu_inner_top_container_main_layout);
                userHavePostsContainer = ((LinearLayout) itemView.findViewById(R.id.user_have_posts_container));
                profileImage = ((CircleImageView) itemView.findViewById(R.id.profile_image));
                postsTv = ((TextView) itemView.findViewById(R.id.posts_tv));
                wannaTrysTv = ((TextView) itemView.findViewById(R.id.wanna_trys_tv));
            } else {
                menuLayout = ((LinearLayout) itemView.findViewById(R.id.new_menu_main_layout));
            }
        }
    }

    /**
     * Scrolls the outer list by top + firstSectionheight - currentY - 2; both branches come to
     * that value. Example: top 1200, firstSectionheight 600 and currentY 500 give a scroll of
     * 1298, which ends at currentY 1798 and meets the downward highlight threshold for that
     * section. dishesLayout must already be bound.
     */
    public void scrollToSection(int position) {
        if (!tookSectionsMeasurement) {
            calculateSectionsTop();
        }
        int firstItemHeight = firstSectionheight;
        if (currentY > dishesLayout.getChildAt(position).getTop()) {
            int x = (currentY - dishesLayout.getChildAt(position).getTop() + 2) * (-1);
            menuRecycler.smoothScrollBy(0, x + firstItemHeight);
        } else {
            int x = dishesLayout.getChildAt(position).getTop() - currentY - 2;
            menuRecycler.smoothScrollBy(0, x + firstItemHeight);
        }
    }
}
