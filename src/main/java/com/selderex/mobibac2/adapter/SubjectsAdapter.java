/*
 * Shows an expandable list of subjects. Each row is a header with an icon, a title and a progress
 * bar, above a column of content tabs. The tabs are picked from the shared content list by the
 * subject's sub-category indexes. A per-position list of Boolean flags records which rows are
 * open; it starts from the session's current subject, and getView shows or hides each tab column
 * from it. Clicking a header flips its flag, closes the other open row tracked by lastOpen and
 * lastOpenPosition, saves the open position to the session and animates the change. setInflater
 * must be called before the first getView.
 */
package com.selderex.mobibac2.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selderex.mobibac2.Constants;
import com.selderex.mobibac2.ExpandCollapseAnimation;
import com.selderex.mobibac2.R;
import com.selderex.mobibac2.helper.AllProgress;
import com.selderex.mobibac2.helper.AndroidUtils;
import com.selderex.mobibac2.helper.DataMethods;
import com.selderex.mobibac2.helper.PListTools;
import com.selderex.mobibac2.helper.SessionSave;
import com.selderex.mobibac2.model.Subject;
import com.selderex.mobibac2.model.SubjectContent;
import com.selderex.mobibac2.model.SubjectHolder;

import java.util.ArrayList;
import java.util.List;

public class SubjectsAdapter extends BaseAdapter {

	private FragmentActivity activity;
	private final Context context;
	private List<Subject> subjects;
	/**
	 * One open flag per subject position. It is sized once, in the constructor, from the subjects
	 * list as it was then.
	 */
	private ArrayList<Boolean> expandedStates;
	/**
	 * Row view and position of the one open subject, used to close it when another header opens. A
	 * null view and -1 mean no open row is known.
	 */
	private View lastOpen = null;
	private LayoutInflater inflater;
	private int lastOpenPosition = -1;
	/**
	 * Duration handed to every ExpandCollapseAnimation built in animateView.
	 */
	private int animationDuration = 330;

	/**
	 * subjects must not be null here, because initExpandedStates reads its size at once.
	 */
	public SubjectsAdapter(FragmentActivity activity, Context context, List<Subject> subjects) {
		this.activity = activity;
		this.context = context;
		this.subjects = subjects;
		initExpandedStates();
	}

	/**
	 * getView inflates new rows with this inflater, so it must be set before the list first draws.
	 */
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	private void initExpandedStates() {
		expandedStates = new ArrayList<Boolean>();
		for (int subjectIndex = 0; subjectIndex<subjects.size(); subjectIndex++) {			
			// A row starts open when it is the only subject, or when its position equals the
			// session's current subject. With three subjects and current subject 1, the flags are
			// false, true, false.
			expandedStates.add(subjects.size()==1 || (SessionSave.getInstance().getCurrentSubject() == subjectIndex));
		}
	}

	public Boolean isExpandedForIndex(int index) {
		return (expandedStates.size() >= index) ? expandedStates.get(index) : false;
	}

	/**
	 * Flips a row's open flag. The click handler reads the flag back afterwards to learn which way
	 * to animate.
	 */
	public void changeExpandedStatesForIndex(int index) {
		if (expandedStates.size() >= index) {
			Boolean isExpanded = expandedStates.get(index);
			expandedStates.set(index, !isExpanded);
		}
	}

	@Override
	public int getCount() {
		return (subjects != null) ? subjects.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (subjects != null) ? subjects.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Subject subject = subjects.get(position);

		PListTools pTools = PListTools.getInstance(context);
		List<SubjectContent> allContents = pTools.getSubjectContents();
		List<SubjectContent> contents = new ArrayList<SubjectContent>();
		// Each sub-category value is an index into the full content list, so sub-categories [0, 3]
		// pick the first and fourth contents, in that order.
		for (Integer i : subject.getSubCategories()) {
			contents.add(allContents.get(i));
		}

		SubjectHolder holder;
		// Tab rows are only built in the else branch, when a new view is inflated, so a view is
		// reused only for the subject whose tabs it was built with.
		if (convertView != null && convertView.getTag() != null && ((SubjectHolder) convertView.getTag()).getSubject() == subject) {
			holder = (SubjectHolder) convertView.getTag();
		} else {

			// A new row is inflated whenever the recycled view's holder belongs to another
			// subject. Subjects are compared by reference.
			convertView = inflater.inflate(R.layout.subjects_header, parent, false);

			holder = new SubjectHolder();
			holder.setSubject(subject);
			holder.setSubjectView((RelativeLayout) convertView.findViewById(R.id.row_subject));
			holder.setContentsView((LinearLayout) convertView.findViewById(R.id.row_contents));
			holder.setProgressBar((ProgressBar) convertView.findViewById(R.id.subject_header_progress));
			holder.setIcon((TextView) convertView.findViewById(R.id.subject_header_icon));
			holder.setTxtTitle((TextView) convertView.findViewById(R.id.subject_header_text));
			holder.setImgState((ImageView) convertView.findViewById(R.id.subject_state_icon));

			// On crée alors tous les tabs qui
			// feront office d'ongelts de navigation:
			LayoutInflater factory = LayoutInflater.from(context);
			// Builds one tab per content. Even indexes get tile2 and odd ones tile1, and the last
			// tab gets the matching bottom variant. Three tabs 0, 1, 2 get tile2, tile1,
			// bottom_even.
			for (int subjectContentIndex = 0; subjectContentIndex < contents.size(); subjectContentIndex++) {
				SubjectContent content = contents.get(subjectContentIndex);
				RelativeLayout tabView = (RelativeLayout) factory.inflate(R.layout.subjects_item, holder.getContentsView(), false);
				android.widget.LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Constants.dpToPx(Constants.WEL_CONT_CELL_HEIGHT, context));
				tabView.setLayoutParams(viewParams);
				TextView tabText = (TextView) tabView.findViewById(R.id.subject_item_text);
				tabText.setText(content.getTitle());

				// On attribue les progress bars
				ProgressBar progress = (ProgressBar) tabView.findViewById(R.id.subject_item_progress);
				// Tab progress and the test stars are set only while the row is built; a reused
				// row keeps the values it was built with.
				progress.setProgress(AllProgress.getInstance().getProgressForSubjectContent(activity.getApplicationContext(), subject.getId(),
						content.getIndex()));

				RatingBar scores = (RatingBar) tabView.findViewById(R.id.subject_item_stars);

				// Dans le cas des test (i.e index 3) on attribue le score du QCM
				if (content.getIndex() == Constants.TEST_CONTENT_INDEX) {
					DataMethods dataMethods = DataMethods.getInstance(context);
					// The subject's test score becomes a star rating through
					// AndroidUtils.retrieveStarForScore. Every other content hides its rating bar.
					int testsScore = dataMethods.getSubjectAverageOnMaxScore(subject.getId());
					scores.setRating(AndroidUtils.retrieveStarForScore(testsScore));
				} else {
					scores.setVisibility(View.GONE);
				}

				boolean isLastChild = false;
				if (subjectContentIndex == contents.size() - 1) {
					isLastChild = true;
				}

				if (subjectContentIndex % 2 == 0) {
					if (isLastChild) {
						tabView.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_even);
					} else {
						tabView.setBackgroundResource(R.drawable.bkgrd_box_selected_tile2);
					}
				} else {
					if (isLastChild) {
						tabView.setBackgroundResource(R.drawable.bkgrd_box_selected_bottom_odd);
					} else {
						tabView.setBackgroundResource(R.drawable.bkgrd_box_selected_tile1);
					}
				}
				// Each tab opens a screen chosen by its content index and passes along the subject
				// and the content suffix.
				tabView.setOnClickListener(createSubjectContentOnClickListener(content.getIndex(), subject, content.getSuffixe()));
				holder.getContentsView().addView(tabView);
			}
			// The tag lets later getView calls reuse this row, and lets the click handlers reach
			// its views.
			convertView.setTag(holder);
		}

		// The icon text is the string resource whose name is the subject's icon code, looked up at
		// run time. This header part is refreshed on every call, whether the row is new or reused.
		holder.getIcon().setText(context.getResources().getIdentifier(subject.getIconCode(), "string", context.getPackageName()));

		holder.getTxtTitle().setText(subject.getTitle());
		holder.getProgBar().setProgress(
				AllProgress.getInstance().getProgressForSubject(activity.getApplicationContext(), subject.getId()));

		// The header height is converted from dp to pixels for the current display.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Constants.dpToPx(Constants.WEL_SUBJ_CELL_HEIGHT, context));
		holder.getSubjectView().setLayoutParams(params);

		// Applies the stored open state directly, without animation, so rows redrawn while
		// scrolling appear as last left.
		if (isExpandedForIndex(position)) {
			holder.getSubjectView().setBackgroundResource(R.drawable.bkgrd_box_selected_top);
			holder.getImgState().setImageResource(R.drawable.picto_chevron_up);
			holder.getContentsView().setVisibility(View.VISIBLE);
		} else {
			holder.getSubjectView().setBackgroundResource(R.drawable.bkgrd_box_not_selected);
			holder.getImgState().setImageResource(R.drawable.picto_chevron_down);
			holder.getContentsView().setVisibility(View.GONE);
		}

		// The listener is rebuilt on each call so it captures this call's position.
		convertView.setOnClickListener(createSubjectOnClickListener(position));

		// The first time the session's current subject is drawn, its row is recorded as the open
		// one, so a later click on another header can close it. An open row that is already known
		// is kept.
		if (SessionSave.getInstance().getCurrentSubject() == position) {
			if (lastOpenPosition == -1 || lastOpen == null) {
				lastOpenPosition = position;
				lastOpen = convertView;
			}
		}

		return convertView;
	}

	/**
	 * Measures the tab column's wrap-content height, then animates it. The header background and
	 * chevron switch when the animation starts, open look or closed look by isExpandAnimation. The
	 * view must carry a SubjectHolder tag.
	 */
	private void animateView(View view, final boolean isExpandAnimation) {
		final SubjectHolder holder = (SubjectHolder) view.getTag();
		View target = holder.getContentsView();
		// On définit au framework de prendre une taille adaptée au contenu:
		ExpandCollapseAnimation.setHeightForWrapContent(activity, target);
		ExpandCollapseAnimation expandAni = new ExpandCollapseAnimation(target, animationDuration, true);
		expandAni.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (isExpandAnimation) {
					holder.getSubjectView().setBackgroundResource(R.drawable.bkgrd_box_selected_top);
					holder.getImgState().setImageResource(R.drawable.picto_chevron_up);
				} else {
					holder.getSubjectView().setBackgroundResource(R.drawable.bkgrd_box_not_selected);
					holder.getImgState().setImageResource(R.drawable.picto_chevron_down);
				}

			}
		});
		target.startAnimation(expandAni);
	}

	private android.view.View.OnClickListener createSubjectOnClickListener(final int position) {
		android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				SubjectHolder holder = (SubjectHolder) view.getTag();
				View target = holder.getContentsView();

				Animation currentAnimation = target.getAnimation();
				// A click during a running animation is put off: a listener that repeats the click
				// when the animation ends replaces the current one, and this call returns without
				// touching any flag.
				if (currentAnimation != null && currentAnimation.hasStarted() && !currentAnimation.hasEnded()) {
					currentAnimation.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationEnd(Animation animation) {
							view.performClick();
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					return;
				} else {
					// Clears a finished or unstarted animation, so the next click's check only
					// sees the one started below.
					target.setAnimation(null);
				}

				// The flag is toggled first and then read back, so true means the row was closed
				// and now opens.
				changeExpandedStatesForIndex(position);

				final boolean isExpandAnimation = isExpandedForIndex(position);

				if (isExpandAnimation) {
					// Opening a row closes the previously open one if it is still flagged open:
					// its view is animated shut when known, and its flag is flipped. With row 0
					// open, clicking row 2 closes 0 and records 2.
					if (lastOpenPosition != -1 && lastOpenPosition != position && isExpandedForIndex(lastOpenPosition)) {
						if (lastOpen != null) {
							animateView(lastOpen, false);
						}
						changeExpandedStatesForIndex(lastOpenPosition);
					}
					lastOpen = view;
					lastOpenPosition = position;
				} else {
					// Closing the recorded open row clears the record, so the session's current
					// subject becomes -1.
					if (lastOpenPosition == position) {
						lastOpenPosition = -1;
						lastOpen = null;
					}
				}
				SessionSave.getInstance().setCurrentSubject(lastOpenPosition);
				animateView(view, isExpandAnimation);
			}
		};
		return clickListener;
	}

	/**
	 * Chooses the screen by content index. The document and methodology indexes share one screen;
	 * sound, test and lexicon each have their own; any other index does nothing. The subject id
	 * and database prefix are read once, when the listener is built.
	 */
	private android.view.View.OnClickListener createSubjectContentOnClickListener(final int contentIdx, final Subject subject,
			final String contentSuffixe) {

		final String subjectId = subject.getId();
		final String subjectDb = subject.getDbPrefix();

		android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (contentIdx == Constants.IMCDOC_CONTENT_INDEX || contentIdx == Constants.METHODOLOGY_CONTENT_INDEX) {
					AndroidUtils.launchImctreeFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx,
							contentSuffixe);
				} else if (contentIdx == Constants.SOUND_CONTENT_INDEX) {
					AndroidUtils.launchSoundsFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, contentIdx, contentSuffixe);
				} else if (contentIdx == Constants.TEST_CONTENT_INDEX) {
					AndroidUtils.launchTestListFragmentTransaction(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx,
							contentSuffixe);

				} else if (contentIdx == Constants.LEXICON_CONTENT_INDEX) {
					AndroidUtils.launchLexiconFragment(activity.getSupportFragmentManager(), false, subjectId, subjectDb, contentIdx, contentSuffixe);
				}
			}
		};
		return clickListener;

	}

}
